/*
 * Runs the whole village through RunningVillage with time stepped by hand, then judges the pets by
 * the animations their skeletons played and the state the village keeps. Tests may set state
 * before startVillage, which starts the surface, fixes the UFO's abduction rate, draws a second of
 * frames, then keeps the horse grazing and cancels grandpa's routine so neither steers the pets.
 * Requests to the pets are checked as PASS, ACCEPT or REJECT results.
 */
package village

import android.os.Looper
import java.time.Duration
import landscape.VillageLand
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stage.Result
import village.grandpadog.Dog
import village.interaction.CatPlayInteraction
import village.interaction.StickInteraction
import village2.RunningVillage

/** The cat's wandering and the dog's guarding, from the village's start on the stand-in renderer. */
@RunWith(RobolectricTestRunner::class)
class PetsTest {
    /**
     * Each test builds its own village; the fields below are shortcuts into its landscape, arena
     * and state.
     */
    private val running = RunningVillage()
    private val landscape = running.landscape
    private val arena = landscape.villageArena
    private val state = arena.villageState
    private val activities = state.getActivityTracker()

    /** The GL thread's part; the UFO stays away unless a test calls it. */
    private fun startVillage(ufoRate: Float = 0f) {
        running.start()
        // Set before any frame is drawn, so no UFO visit is chosen at another rate.
        arena.ufo.abductionRate = ufoRate
        idle(1)
        // A horse walk of grandpa's routine, when it ends, starts his routine again over the scene under test.
        arena.horse.runScript(stage.AnimationScript("graze", 1e9f))
        // Grandpa's routine plays its own games with the dog; here the pets choose for themselves.
        arena.grandpa.script?.cancel()
    }

    private fun idle(seconds: Long) {
        // Ten frames per second, each after 100 ms of clock, so idle(30) is 300 frames over 30 s.
        repeat((seconds * 10).toInt()) {
            running.frame()
        }
    }

    /**
     * The animation names an actor's skeleton has played; failing assertions print this list.
     */
    private fun played(a: stage.StageActor) = a.skeleton.played

    @Test
    fun aFullMilkBowlTakesTheCatToTheBenchWhereItDrinksAndEmptiesIt() {
        // The full bowl and its activity are set before start, so the cat's first choice already
        // sees them.
        state.getMilkBowl().fill()
        activities.setActive("milk_bowl", true)
        startVillage()
        assertEquals(VillageLand.LevelId.BENCH, arena.cat.getLevelId())
        idle(30)
        assertTrue(played(arena.cat).toString(), "milk_drink" in played(arena.cat))
        assertFalse(state.getMilkBowl().isFull())
        assertFalse(state.getMilkBowl().isOccupied())
        assertTrue(state.getCatStats().getLastMilkTime() > 0)
    }

    @Test
    fun grandmaOnTheBenchCallsTheCatAndTheVillageNotesWhen() {
        // Moves the clock 100 s before the village starts, so a time stamped later must exceed
        // 100_000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100))
        activities.setActive("grandma_bench", true)
        startVillage()
        assertEquals(VillageLand.LevelId.BENCH, arena.cat.getLevelId())
        idle(30)
        assertTrue(played(arena.cat).toString(), "bench_purr" in played(arena.cat))
        assertTrue(state.getCatStats().getLastGrandmaBenchTime() > 100_000)
    }

    @Test
    fun grandpasFishingPutsACatComingBackOnTheTreeToWatchUntilHeIsDone() {
        startVillage()
        assertTrue(landscape.handleCommand("fish"))
        idle(1)
        assertTrue(activities.isActive("fishing"))
        // A cat out of sight is placed again at its next choice, made now.
        arena.cat.setVisible(false)
        arena.cat.resetScripts()
        idle(20)
        // A cat placed while grandpa fishes is expected on the tree level, watching.
        assertEquals(VillageLand.LevelId.TREE, arena.cat.getLevelId())
        assertTrue(played(arena.cat).toString(), "fishing_watch" in played(arena.cat))
        idle(30)
        // About 51 s after the command, fishing is expected to be over.
        assertFalse(activities.isActive("fishing"))
    }

    @Test
    fun theUfoTakesTheCatOrTheCatRunsAwayAndTheUfoIsLetGo() {
        startVillage(ufoRate = 10f)
        // The dog's script is cancelled so only the cat goes on choosing for itself.
        arena.dog.script?.cancel()
        idle(30)
        val cat = played(arena.cat)
        val taken = arena.cat.getAbductionState().getValue()
        // Either outcome passes: a taken cat must have played the abduction scene, one that stayed
        // a look_at.
        assertTrue(cat.toString(), "scene/ufo/start" in cat && (if (taken) "scene/ufo/abduction" else "look_at") in cat)
        assertTrue("abduction/cat/start" in played(arena.ufo))
        // A taken cat comes back on a level and is not taken twice.
        if (taken) assertTrue(arena.cat.isOnStage())
    }

    @Test
    fun theCatAnswersRequestsByItsLevelAndRejectsWhileBusy() {
        startVillage()
        val cat = arena.cat
        arena.grandma.setInteraction(CatPlayInteraction(arena.grandma, cat))
        cat.setLevelId(VillageLand.LevelId.BACKYARD)
        // On the backyard the cat passes both requests; busy with a fight it rejects; on the tree
        // it accepts the grandma game.
        assertEquals(Result.PASS, cat.requestActivity("cat_play_grandma"))
        assertEquals(Result.PASS, cat.requestActivity("dance"))
        cat.startActivity("cat_fight")
        assertEquals(Result.REJECT, cat.requestActivity("cat_play_grandma"))
        cat.stopActivity()
        cat.setLevelId(VillageLand.LevelId.TREE)
        assertEquals(Result.ACCEPT, cat.requestActivity("cat_play_grandma"))
        idle(20)
        assertTrue(played(cat).toString(), "cat_play_jump" in played(cat))
    }

    @Test
    fun aCatFightBringsTheSecondCatBlackFromTheEdgeFacingTheFirst() {
        startVillage()
        // Fails with a ClassCastException if the cat runs any other script.
        val wander = arena.cat.script as village.cat.CatWanderScript
        idle(1)
        wander.beginCatFight()
        idle(45)
        val cat2 = arena.cat2
        // The second cat is expected to be black and on the first cat's level.
        assertEquals("black", cat2.getColor())
        assertEquals(arena.cat.getLevelId(), cat2.getLevelId())
        assertTrue(played(arena.cat).toString(), "fight_jump" in played(arena.cat))
        assertTrue(played(cat2).toString(), "fight_run" in played(cat2))
    }

    @Test
    fun grandmasKnittingTakesTheCatOnTheBenchAndNothingInterruptsIt() {
        startVillage()
        val cat = arena.cat
        // An interaction for the knit scene whose script plays knit_play and then knit_sleep.
        val knit = object : village.interaction.Interaction("knit", arena.grandma, cat), interactions.InteractionGrandmaCatKnit {
            override fun knitScript() = stage.AnimationsScript("knit_play", "knit_sleep")
        }
        arena.grandma.setInteraction(knit)
        cat.setLevelId(VillageLand.LevelId.TREE)
        // Knitting is passed over off the bench and accepted on it; while it runs, the grandma
        // game is rejected.
        assertEquals(Result.PASS, cat.requestActivity("activity_knit"))
        cat.setLevelId(VillageLand.LevelId.BENCH)
        assertEquals(Result.ACCEPT, cat.requestActivity("activity_knit"))
        assertEquals(Result.REJECT, cat.requestActivity("cat_play_grandma"))
        idle(10)
        assertTrue(played(cat).toString(), played(cat).containsAll(listOf("knit_play", "knit_sleep")))
        // Dance is passed over here as it was for the cat on the backyard.
        assertEquals(Result.PASS, cat.requestActivity("dance"))
    }

    @Test
    fun theDogDigsInItsBoneAndInTheRainLiesDownInItsKennel() {
        startVillage()
        // Forcing the bone state is expected to make the dog dig and return to NONE within 30 s.
        arena.dog.state = Dog.State.BONE
        idle(30)
        assertEquals(Dog.State.NONE, arena.dog.state)
        assertTrue(played(arena.dog).toString(), "dig" in played(arena.dog))
        // Rain is set on the arena directly, not through the weather.
        arena.rain = 1
        // A route picked before the rain is walked to its end first.
        repeat(300) { if ("lie_down" !in played(arena.dog)) idle(1) }
        assertTrue(played(arena.dog).toString(), "lie_down" in played(arena.dog))
    }

    @Test
    fun theDogWalksInFromTheEdgeOnceAndThenFromPlaceToPlace() {
        startVillage()
        val dog = arena.dog
        val edges = listOf(Dog.OFFSCREEN_LEFT, Dog.OFFSCREEN_RIGHT)
        // Counts frames in which a visible dog moved between two positions, neither being an edge.
        var last = dog.worldX
        var moves = 0
        // 3000 frames of 100 ms, five minutes of clock.
        repeat(3000) {
            running.frame()
            if (dog.isVisible && dog.worldX != last && last !in edges && dog.worldX !in edges) moves++
            last = dog.worldX
        }
        // Each choice of the dog's used to put it back off the edge, so it never walked between two places.
        assertTrue(moves > 0)
    }

    @Test
    fun musicOrAPersonOnTheBenchCallsTheDogThere() {
        startVillage()
        // Set once grandpa's routine is stopped: a bench scene of his ends its own music as it stops.
        activities.setActive("music_play", true)
        // Waits up to 300 s, a second at a time, for the dance to appear.
        repeat(300) { if ("dance" !in played(arena.dog)) idle(1) }
        assertTrue(played(arena.dog).toString(), "dance" in played(arena.dog))
        activities.setActive("music_play", false)
        activities.setActive("grandpa_bench", true)
        // A hundred seconds pass without frames before the dog is watched again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100))
        // A dog in sight comes to the bench once it has gone and shows again.
        repeat(300) { if ("bench_sit" !in played(arena.dog)) idle(1) }
        assertTrue(played(arena.dog).toString(), "bench_sit" in played(arena.dog))
    }

    @Test
    fun theUfoLiftsTheDogAndFliesOn() {
        startVillage(ufoRate = 10f)
        // With the cat's script cancelled, the dog is the pet still choosing for itself.
        arena.cat.script?.cancel()
        idle(50)
        assertTrue(played(arena.dog).toString(), "scene/ufo/start" in played(arena.dog))
        assertTrue("abduction/dog/start" in played(arena.ufo))
    }

    @Test
    fun theDogTakesGrandpasStickUnlessBusyAndPassesOtherRequests() {
        startVillage()
        val dog = arena.dog
        assertTrue(dog.canInteract("dance"))
        // Playing the bone activity makes the dog busy, so the stick is refused until
        // stopActivity.
        dog.playActivity("bone")
        assertFalse(dog.canInteract("play_dog_stick"))
        dog.stopActivity()
        val stick = StickInteraction(arena.grandpa, dog)
        arena.grandpa.setInteraction(stick)
        // Once grandpa holds a stick interaction and the dog is free, the stick is accepted and
        // within 20 s the dog runs for it.
        assertTrue(dog.canInteract("play_dog_stick"))
        idle(20)
        assertTrue(played(dog).toString(), "stick_run" in played(dog))
    }
}
