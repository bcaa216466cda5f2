/*
 * Starts the village landscape through RunningVillage and checks what it builds and how it reacts:
 * camera, parts and foreground info, which actors get scripts, every command's scene, the UFO
 * scenes, rain levels and ambience, rebuilds and relaunches of the cast, screenshots, sounds,
 * actions, winter and disposal. Time moves through idle, ten 100 ms frames per second, or through
 * the main looper's clock alone. Most checks read only what a skeleton played since a snapshot of
 * its length.
 */
package village2

import android.os.Looper
import java.time.Duration
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject
import nativeland.NativeLandscapeInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import platform.DebugFlags
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import stage.StageActor

@RunWith(RobolectricTestRunner::class)
class VillageLandscapeTest {
    private val running = RunningVillage()
    private val landscape = running.landscape
    private val arena = landscape.villageArena

    // The GL thread's part: the surface is made and sized, then frames are drawn as the clock advances.
    private fun startVillage() {
        running.start()
        idle(1)
    }

    private fun idle(seconds: Long) {
        repeat((seconds * 10).toInt()) {
            running.frame()
        }
    }

    /**
     * Only the arena content's direct children that are actors; nested actors are left out.
     */
    private fun actors() = arena.getContent().children.filterIsInstance<StageActor>()

    @Test
    fun landscapeBuildsItsPartsAndCameraAndTheCustomJsonHidesTheForeground() {
        startVillage()
        assertEquals(640f, landscape.view.camera!!.x)
        assertTrue(landscape.house.isAttached && landscape.newYearTree.isAttached)
        // Flattens the display tree depth-first, each child before its own descendants, to reach
        // actors nested below the content.
        fun all(c: DisplayObjectContainer): List<DisplayObject> = c.children.flatMap { listOf(it) + ((it as? DisplayObjectContainer)?.let(::all) ?: emptyList()) }
        // single fails the test unless exactly one actor is named well.
        val well = all(arena.getContent()).filterIsInstance<StageActor>().single { it.name == "well" }
        assertEquals(1650f, well.worldX)
        assertTrue(landscape.foreground.isVisible())
        // show_foreground false hides the foreground; info without that key shows it again, so a
        // missing key does not keep the last value.
        landscape.setInfo(NativeLandscapeInfo(JsonObject(mapOf("show_foreground" to JsonPrimitive(false)))))
        assertFalse(landscape.foreground.isVisible())
        landscape.setInfo(NativeLandscapeInfo(JsonObject(mapOf("other" to JsonPrimitive(1)))))
        assertTrue(landscape.foreground.isVisible())
    }

    @Test
    fun theCastIsCreatedAndLaunchedExceptThoseOnlyCommandsMove() {
        startVillage()
        // These twelve must have a script once started; pig, dragon and cat2 must have none.
        for (a in listOf(arena.grandpa, arena.grandma, arena.dog, arena.cat, arena.cow, arena.horse, arena.tractor, arena.ufo,
            arena.yaga, arena.witch, arena.moroz, arena.santa)) assertNotNull(a.name, a.script)
        for (a in listOf(arena.pig, arena.dragon, arena.cat2)) assertNull(a.name, a.script)
        assertEquals("cat2", arena.cat2.name)
        idle(20)
        assertTrue(arena.grandpa.skeleton.played.isNotEmpty())
    }

    /** Each command plays its scene on its actor: the actor's name and one of the scene's animations. */
    @Test
    fun everyCommandRunsItsSceneOnItsActors() {
        // A LinkedHashMap keeps this order, so each scene starts from the state the previous
        // commands left.
        val expected = linkedMapOf(
            "gorynych" to "dragon:fly_in", "snowman" to "grandpa:snowman_roll", "sparrow" to "?:peck", "sunbathe" to "grandpa:sunbathe_lie",
            "artist" to "grandpa:paint_0", "bucket" to "grandpa:well/take_water2", "dragon" to "dragon:fire", "guitar" to "grandpa:bench_guitar",
            "test_cat" to "cat:wash", "cat" to "cat:walk", "dog" to "dog:walk", "test_cow" to "cow:moo", "test_dog" to "dog:bark", "ufo_alien" to "ufo:alien_out",
            "tractor" to "tractor:run", "test_grandma" to "grandma:talk", "test_grandpa" to "grandpa:talk", "pigeon" to "pigeon:peck",
            "scythe" to "grandpa:scythe_swing", "sleigh" to "grandpa:sled/walk", "swings" to "grandma:swing_ride",
            "firefly" to "firefly:fly", "grandma_cat_play" to "cat:cat_play_jump", "tamburin" to "grandpa:schaman/dance",
            "ufo_cat" to "cat:scene/ufo/loop", "ufo_cow" to "cow:scene/ufo/loop", "ufo_dog" to "dog:scene/ufo/loop", "patty_cake" to "grandma:patty_cake",
            "dragonfly" to "dragonfly:fly", "pullups" to "grandpa:pullups_up", "1" to "grandpa:gift_unwrap", "2" to "grandma:gift_unwrap",
            "axe" to "grandpa:woodcutter/", "bug" to "bug:crawl", "cow" to "cow:run", "cup" to "grandpa:coffee/", "ski" to "grandpa:ski/",
            "butterfly" to "?:fly", "bone" to "dog:dig", "book" to "grandpa:bench_book", "cart" to "horse:cart_pull", "clew" to "grandma:bench/knitting/",
            "crow" to "?:peck", "duck" to "grandpa:duck_feed", "fish" to "grandpa:fishing_cast", "kite" to "grandpa:kite_fly",
            "milk" to "grandma:milk", "mona" to "grandma:mona_sit", "swim" to "grandpa:swim", "tree" to "grandpa:tree_climb",
            "yoga" to "grandpa:exercise_2", "cat_roof" to "cat:roof_climb", "bench" to "grandpa:bench/", "horse" to "horse:run",
            "moroz" to "moroz:troika_wave", "mouse" to "mouse:sniff", "photo" to "grandpa:photo_shoot", "santa" to "santa:sleigh_wave",
            "spade" to "grandpa:spade_dig", "stork" to "stork1:clatter", "sugar" to "dog:sugar_eat", "turns" to "grandpa:turn_left",
            "witch" to "witch:broom_loop", "baba_yaga" to "yaga:mortar_turn", "grandma" to "grandma:walk", "grandpa" to "grandpa:?",
            "ufo_flight" to "ufo:ufo_hover", "balalayka" to "grandpa:bench_balalayka", "snowball" to "grandpa:snowball_throw",
            "mushroom" to "grandpa:mushroom_pick", "dog_play" to "dog:stick_bring", "stork_baby" to "stork1:baby_look",
            "ufo_grandpa" to "grandpa:scene/ufo/loop", "cat_boots" to "cat:boots_walk", "cat_fight" to "cat:fight_jump",
            "workout" to "grandpa:exercise_breathe", "pig_chase" to "grandpa:pig_chase_catch", "sausage" to "dog:sausage_eat",
            "grandma_yoga" to "grandma:yoga_pose", "test_horse" to "horse:neigh", "skating" to "grandpa:skating", "horse_run" to "horse:?")
        // Started directly rather than through startVillage, so the abduction rate is zeroed
        // before the first frame.
        running.start()
        // The pets' own UFO visits (PetsTest) would take the UFO from its scene, or the cat before ufo_cat.
        arena.ufo.abductionRate = 0f
        idle(1)
        for ((command, want) in expected) {
            // For "sparrow" to "?:peck", who is "?" so any actor's peck counts, and animation is
            // "peck".
            val (who, animation) = want.split(":")
            // Records how many animations each present actor has played, so only later ones are
            // checked.
            val before = actors().associateWith { it.skeleton.played.size }
            // The end of a horse walk that grandpa's routine began starts his routine again, over a command's scene.
            (arena.horse.script as? village.horse.HorseScript)?.takeIf { !it.isIdle() }?.cancel()
            assertTrue(command, landscape.handleCommand(command))
            idle(1)
            // Actors the command added are absent from the snapshot, so before[it] is null and
            // none of their animations are dropped.
            val newcomers = actors().filter { it !in before }
            // With the second before, each command gets 25 s to play its scene.
            idle(24)
            val played = (before.keys + newcomers).filter { who == "?" || it.name == who }
                .flatMap { it.skeleton.played.drop(before[it] ?: 0) }
            // "?" takes any animation, a name ending in "/" any animation of that folder (a scene's random idles).
            assertTrue("$command: $played", animation == "?" && played.isNotEmpty() ||
                played.any { it == animation || animation.endsWith("/") && it.startsWith(animation) })
        }
        // Duplicate keys in the literal would silently overwrite each other, so the size keeps
        // every command counted.
        assertEquals(82, expected.size)
    }

    @Test
    fun theUfoCommandsPlayTheUfosSideInStepWithTheActors() {
        startVillage()
        arena.ufo.abductionRate = 0f
        // Grandpa's routine and a horse walk that would start it again can't take him or the dog.
        arena.horse.runScript(stage.AnimationScript("graze", 1e9f))
        arena.grandpa.script?.cancel()
        // The commands are built from the actor names: ufo_cat, ufo_cow, ufo_dog and ufo_grandpa.
        for (who in listOf(arena.cat, arena.cow, arena.dog, arena.grandpa)) {
            val ufo = arena.ufo.skeleton.played.size
            val own = who.skeleton.played.size
            assertTrue(landscape.handleCommand("ufo_${who.name}"))
            idle(10)
            // The UFO's side is its abduction/<name>/ animations since the snapshot; the actor's
            // side is its scene/ufo/ ones.
            val ufoSide = arena.ufo.skeleton.played.drop(ufo).filter { it.startsWith("abduction/${who.name}/") }
            val ownSide = who.skeleton.played.drop(own).filter { it.startsWith("scene/ufo/") }
            // Exactly three UFO steps, plus an arrival, are expected for each actor.
            assertTrue("$ufoSide", ufoSide.size == 3 && "ufo_arrive" in arena.ufo.skeleton.played.drop(ufo))
            // Last path segments must match in order, e.g. abduction/cat/start against
            // scene/ufo/start.
            assertEquals(ufoSide.map { it.substringAfterLast("/") }, ownSide.map { it.substringAfterLast("/") })
        }
    }

    @Test
    fun unknownNullOrDetachedCommandsReturnFalse() {
        // Before the surface starts, even a known command returns false.
        assertFalse(landscape.handleCommand("grandpa"))
        startVillage()
        assertFalse(landscape.handleCommand("nope"))
        assertFalse(landscape.handleCommand(null))
        assertTrue(landscape.handleCommand("grandpa"))
    }

    @Test
    fun rainLevelFollowsTheWeatherAndFiresOnlyOnChangeWithTheAmbience() {
        startVillage()
        val levels = mutableListOf<Int>()
        arena.rainChangedEvent.add { levels.add(it) }
        // 0.5 and 0.55 both give level 2, so only the first fires; 1.0 gives 4, 0.1 gives 0, and
        // null gives 0 again, firing nothing.
        for (rain in listOf(0.5f, 0.55f, 1.0f, 0.1f, null)) landscape.context.weather.rain.value = rain
        assertEquals(listOf(2, 4, 0), levels)
        assertEquals(0, arena.rain)
        landscape.context.weather.rain.value = 0.3f
        assertTrue(arena.getAmbience().isPlaying("rain"))
        landscape.context.weather.rain.value = 0f
        assertFalse(arena.getAmbience().isPlaying("rain"))
    }

    @Test
    fun aBurstOfRebuildRequestsGivesOneRebuildAndIgnoredActorsWaitLonger() {
        startVillage()
        // One rebuild comes from the start itself.
        assertEquals(1, arena.contextController.updates)
        // Three requests within one frame coalesce into a single rebuild by the next second.
        repeat(3) { arena.onIgnoreActorsChange(false) }
        idle(1)
        assertEquals(2, arena.contextController.updates)
        // Once ignoreActors is set the rebuild waits longer: nothing after one second, done after
        // the second.
        landscape.context.ignoreActors.value = true
        idle(1)
        assertEquals(2, arena.contextController.updates)
        idle(1)
        assertEquals(3, arena.contextController.updates)
    }

    @Test
    fun theCastIsRelaunchedOnlyAfterALongHide() {
        startVillage()
        // A horse walk of grandpa's routine would start a fresh routine as it ends.
        arena.horse.runScript(stage.AnimationScript("graze", 1e9f))
        val routine = arena.grandpa.script
        landscape.setVisible(false)
        // A 10 s hide is short enough that grandpa keeps the same routine object.
        idle(10)
        landscape.setVisible(true)
        assertSame(routine, arena.grandpa.script)
        landscape.setVisible(false)
        // The clock moves 301 s with no frames drawn; showing again then gives grandpa a new
        // routine.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301))
        landscape.setVisible(true)
        assertNotSame(routine, arena.grandpa.script)
        assertNotNull(arena.grandpa.script)
    }

    @Test
    fun hidingActorsRebuildsTheCastUnstartedAndShowingStartsIt() {
        startVillage()
        val grandpa = arena.grandpa
        try {
            // Set inside try so the finally always clears this global debug flag for other tests.
            DebugFlags.getActorsHidden().setValue(true)
            idle(1)
            // Hiding disposes the old cast and builds a new one: the grandpa field now holds a
            // single new actor without a script.
            assertTrue(grandpa.isDisposed)
            assertNull(arena.grandpa.script)
            assertEquals(1, actors().count { it.name == "grandpa" })
            DebugFlags.getActorsHidden().setValue(false)
            idle(1)
            assertNotNull(arena.grandpa.script)
        } finally {
            DebugFlags.getActorsHidden().setValue(false)
        }
    }

    @Test
    fun screenshotsWaitForTheCastAndSoundsAndActionsReachTheArena() {
        var shots = 0
        startVillage()
        // The shot waits for frames: its callback runs only after the next second of them.
        landscape.takeShot("a") { shots++ }
        assertEquals(0, shots)
        idle(1)
        assertEquals(1, shots)
        val removed = mutableListOf<String>()
        arena.soundRemoveRequestEvent.add { removed.add(it) }
        // stopSound reaches the arena as a sound remove request with the same id.
        landscape.stopSound("track1")
        assertEquals(listOf("track1"), removed)
        val action = landscape.getActions().single { it.id == "patty_cake" }
        assertTrue(action.run())
        idle(25)
        assertTrue(arena.grandma.skeleton.played.contains("patty_cake"))
        assertTrue(arena.createPreloadTask().isFinished)
    }

    @Test
    fun winterShowsTheSnowKeepsTheChickensInAndRebuilds() {
        startVillage()
        val updates = arena.contextController.updates
        // Switching to winter is expected to give exactly one more rebuild within 2 s.
        landscape.context.setSeasonId("winter")
        idle(2)
        assertEquals(updates + 1, arena.contextController.updates)
        assertTrue(actors().filter { it.name!!.startsWith("chicken") }.none { it.isVisible })
        assertTrue(arena.handleCommand("fish"))
        idle(25)
        // Fishing in winter plays the winter variant of the scene.
        assertTrue(arena.grandpa.skeleton.played.contains("fishing/winter/start_2"))
    }

    @Test
    fun disposeReleasesTheArenaOnceAndASecondDisposeThrows() {
        startVillage()
        // Village assets load under the village/ prefix, cat/idle becoming village/cat/idle.
        val asset = arena.loadVillageAsset("cat/idle")
        assertEquals("village/cat/idle", asset.path)
        landscape.dispose()
        assertTrue(asset.isReleased)
        assertTrue(arena.getSpineManager().isDisposed)
        // The landscape already disposed the arena, so disposing it again must throw.
        assertThrows(IllegalStateException::class.java) { arena.dispose() }
    }
}
