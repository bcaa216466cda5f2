package app.fishing

import landscape.VillageLand
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import village2.RunningVillage

/** Grandma's knitting on the bench (clew) and the sausage grandpa gives the dog, from their village commands. */
@RunWith(RobolectricTestRunner::class)
class GrandmaKnitTest {
    private val running = RunningVillage()
    private val landscape = running.landscape
    private val arena = landscape.villageArena

    /** Both skeletons' starts and completes, in order. */
    private val events = ArrayList<String>()

    private fun start() {
        running.start()
        arena.ufo.abductionRate = 0f
        idle(1)
        // A horse walk of grandpa's routine, when it ends, starts his routine again over the scene under test.
        arena.horse.runScript(stage.AnimationScript("graze", 1e9f))
        arena.grandma.skeleton.onEvent.add { events.add("grandma $it") }
        arena.cat.skeleton.onEvent.add { events.add("cat $it") }
    }

    private fun idle(seconds: Long) = repeat((seconds * 10).toInt()) {
        running.frame()
    }

    /** Runs clew with the cat on the given level near the bench; grandma's animations from her sitting down. */
    private fun clew(level: VillageLand.LevelId): List<String> {
        start()
        // The cat starts its wandering afresh there, so that no walk begun before takes it to another level.
        arena.cat.reset()
        arena.cat.setLevelId(level)
        arena.cat.setWorldX(700f)
        arena.cat.startWandering()
        assertTrue(landscape.handleCommand("clew"))
        idle(45)
        return arena.grandma.skeleton.played.dropWhile { it != "bench/start" }
    }

    @Test
    fun clewSeatsGrandmaToKnitCallsTheCatAndSendsHerHome() {
        val played = clew(VillageLand.LevelId.BENCH)
        assertEquals(listOf("bench/start", "bench/knitting/start") + List(11) { "bench/knitting/default" }, played.take(13))
        assertTrue("$played", played[13] in listOf("bench/knitting/end", "bench/knitting/fatality"))
        assertEquals(listOf("bench/end", "walk"), played.subList(14, 16))
        assertTrue("${arena.cat.skeleton.played}", arena.cat.skeleton.played.containsAll(listOf("knit_play", "knit_catch")))
        // Once gone in, grandma's knitting is over: she has no scene with the cat left.
        assertNull(arena.grandma.getInteraction())
    }

    @Test
    fun grandmaWaitsWhileTheCatPlaysAtHerPlace() {
        clew(VillageLand.LevelId.BENCH)
        val cat = events.subList(events.indexOf("cat start:knit_play"), events.indexOf("cat complete:knit_catch"))
        // Her sitting down is queued before the cat is called; from her knitting loop on she waits.
        assertFalse("$cat", cat.any { it.startsWith("grandma start:") && it.substringAfter(":") !in listOf("bench/start", "bench/knitting/start") })
    }

    @Test
    fun aCatAwayFromTheBenchIsNotCalledAndGrandmaKnitsOn() {
        val played = clew(VillageLand.LevelId.TREE)
        assertEquals(11, played.count { it == "bench/knitting/default" })
        assertFalse(arena.cat.skeleton.played.contains("knit_play"))
    }

    @Test
    fun sausageLiesOutWhileGrandpaGivesItAndIsGoneOnceTheDogHasEaten() {
        start()
        var given = false
        arena.grandpa.skeleton.onEvent.add {
            if (it == "start:sausage_give") given = arena.getContent().children.any { c -> c.name == "sosiska" }
        }
        assertTrue(landscape.handleCommand("sausage"))
        // Once his part is over his routine comes back; busy, it only idles, so that its sugar game (the same
        // interaction name) can't take the dog before it has eaten.
        arena.grandpa.getBusyFlag().setValue(true)
        // Grandpa's routine may give the dog a sausage of its own later: the first one must be gone once eaten.
        var goneAfterEating = false
        repeat(200) {
            running.frame()
            if ("sausage_eat" in arena.dog.skeleton.played && arena.getContent().children.none { it.name == "sosiska" }) goneAfterEating = true
        }
        assertTrue(given)
        assertTrue("${arena.dog.skeleton.played} ${arena.grandpa.skeleton.played}", arena.dog.skeleton.played.contains("sausage_eat"))
        assertTrue("${arena.dog.skeleton.played} ${arena.grandpa.skeleton.played}", goneAfterEating)
    }
}
