package app.fishing

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stage.StageActor
import village2.RunningVillage

/** Grandpa's scenes, each started by its village command on the running village. */
@RunWith(RobolectricTestRunner::class)
class GrandpaScenesTest {
    private val running = RunningVillage()
    private val landscape = running.landscape
    private val arena = landscape.villageArena
    private val grandpa get() = arena.grandpa

    private fun run(command: String, seconds: Long): List<String> {
        start()
        val before = grandpa.skeleton.played.size
        assertTrue(landscape.handleCommand(command))
        idle(seconds)
        return grandpa.skeleton.played.drop(before)
    }

    private fun start() {
        running.start()
        idle(1)
        // A horse walk of grandpa's routine, when it ends, starts his routine again over the scene under test.
        arena.horse.runScript(stage.AnimationScript("graze", 1e9f))
    }

    private fun idle(seconds: Long) = repeat((seconds * 10).toInt()) {
        running.frame()
    }

    private fun actor(name: String) = arena.getContent().children.filterIsInstance<StageActor>().single { it.name == name }

    @Test
    fun shamanDancesWithTheDrumInPlace() {
        run("tamburin", 1)
        // The command's scene puts him at his spot (point 50, the village's end) without walking there.
        assertEquals(1700f, grandpa.worldX)
        idle(9)
        val played = grandpa.skeleton.played.dropWhile { it != "schaman/start" }
        assertEquals(listOf("schaman/start", "schaman/idle", "schaman/dance"), played.take(3))
        assertTrue(played.indexOf("schaman/finish") > 2)
        // The drum goes on track 1 as he starts and moves to track 2 once the dance is done.
        assertEquals(2 to 1, grandpa.props["buben"])
        assertFalse(actor("buben").isVisible)
    }

    @Test
    fun woodcutterChopsAtTheBlockAndCarriesTheFirewood() {
        var played = run("axe", 0)
        val before = grandpa.skeleton.played.size
        while ("woodcutter/choop_wood_collect" !in played && played.size < 100) {
            idle(1)
            played = grandpa.skeleton.played.drop(before)
        }
        idle(2)
        assertEquals(1 to 3, grandpa.props["firewood"])
        assertEquals(1700f, grandpa.worldX)
        assertEquals("woodcutter/choop_wood_start", played.first { it.startsWith("woodcutter/") })
        val chops = played.filter { it.startsWith("woodcutter/choop_wood_fail") || it == "woodcutter/choop_wood" }
        assertTrue("$chops", chops.size in 8..14)
        assertTrue(played.indexOf("woodcutter/choop_wood_collect") > played.indexOf("woodcutter/choop_wood_finish"))
        // He walks back home and the scene ends: the firewood goes with it.
        idle(40)
        assertNull(grandpa.props["firewood"])
    }

    @Test
    fun wellWalksWithEmptyBucketsTakesWaterInStepWithTheWellAndGoesHome() {
        val played = run("bucket", 40)
        val i = played.indexOf("well/walk_empty_bucket")
        assertEquals(listOf("well/walk_empty_bucket", "well/take_water2"), played.subList(i, i + 2))
        assertTrue(played.indexOf("well/home_in_45") > i)
        assertEquals("animation2", arena.getWell().getSkeletonActor().skeleton.played.last())
        assertTrue(grandpa.getSoundPlayer().played.contains("well_bucket_1.ogg"))
        assertFalse(grandpa.isVisible)
    }

    @Test
    fun sleddingPutsTheSledPigInGrandpasSlotUntilTheSceneEnds() {
        val played = run("sleigh", 30)
        assertTrue(played.contains("sled/walk"))
        assertEquals("sled", grandpa.slotSkeletons["pig"])
        val pig = actor("sled_pig")
        assertEquals(listOf("sled/idle", "sled/idle", "sled/idle", "sled/wave", "sled/idle"), pig.skeleton.played)
        assertTrue(landscape.handleCommand("tamburin"))
        assertNull(grandpa.slotSkeletons["pig"])
        assertTrue(pig.isDisposed)
    }

    @Test
    fun skiPushesAcrossTheVillageHidesOffscreenAndComesBack() {
        val played = run("ski", 2)
        assertTrue("$played", played.first { it.startsWith("ski/") } in listOf("ski/push2", "ski/walk2", "ski/walk"))
        assertTrue(grandpa.isVisible && grandpa.worldX > 0f && grandpa.worldX < 1700f)
        assertEquals("sport2", grandpa.musicPlayer.music)
        var seconds = 0
        while (grandpa.isVisible && seconds++ < 90) idle(1)
        // Past the far edge he is hidden and put back at a side, to set off again within 15 s.
        assertFalse(grandpa.isVisible)
        assertTrue(grandpa.worldX == 0f || grandpa.worldX == 1700f)
        idle(16)
        assertTrue(grandpa.isVisible)
    }

    @Test
    fun skiWalksSlowerWhileTheTractorRidesTheRoad() {
        landscape.context.setSeasonId("winter")
        run("ski", 3)
        val scene = grandpa.script as GrandpaSkiScene
        val before = grandpa.skeleton.played.size
        assertTrue(landscape.handleCommand("tractor"))
        // The ride takes 8.4 s: he turns to four walks, striding at 1 all the while.
        val during = walkSpeeds(scene, 8)
        assertEquals(List(4) { "ski/walk" }, grandpa.skeleton.played.drop(before).take(4))
        assertEquals(1f, during.max())
        idle(1)
        // The tractor gone, the chain's walks stride at 2 again.
        assertEquals(2f, walkSpeeds(scene, 60).max())
    }

    private fun walkSpeeds(scene: GrandpaSkiScene, seconds: Int) = List(seconds * 10) {
        running.frame()
        if (scene.spineObject().state.getCurrent(0)?.animationName == "ski/walk") scene.skeletonActor().speed() else null
    }.filterNotNull()

    @Test
    fun benchSitsGrandpaDownAtTheBenchToFeedTheChickens() {
        start()
        var seatX = Float.NaN
        grandpa.skeleton.onEvent.add { if (it == "start:bench/bench_sit") seatX = grandpa.worldX }
        assertTrue(landscape.handleCommand("bench"))
        idle(30)
        val played = grandpa.skeleton.played.dropWhile { it != "bench/bench_sit" }
        assertTrue("$played", played.indexOf("bench/bench_idle_feed_chicken") > 0)
        assertEquals(560f, seatX)
    }
}
