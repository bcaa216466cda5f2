package app.fishing

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import village2.RunningVillage

/** Grandpa's day: his routine picks his scenes, idles while he is busy and lets the UFO visit him. */
@RunWith(RobolectricTestRunner::class)
class GrandpaWanderTest {
    private val running = RunningVillage()
    private val landscape = running.landscape
    private val arena = landscape.villageArena
    private val grandpa get() = arena.grandpa

    private fun start() {
        running.start()
        idle(1)
        // A horse walk of grandpa's routine, when it ends, starts his routine again over the scene under test.
        arena.horse.runScript(stage.AnimationScript("graze", 1e9f))
    }

    private fun idle(seconds: Long) = repeat((seconds * 10).toInt()) {
        running.frame()
    }

    /** His routine starts again with what the test set; returns what he plays in the given time. */
    private fun restart(seconds: Long): List<String> {
        val before = grandpa.skeleton.played.size
        assertTrue(landscape.handleCommand("grandpa"))
        idle(seconds)
        return grandpa.skeleton.played.drop(before)
    }

    @Test
    fun theRoutinePlaysAScenePickedFromItsList() {
        start()
        assertTrue(grandpa.script is GrandpaWander)
        arena.ufo.abductionRate = 0f
        var seconds = 0
        while (grandpa.skeleton.played.none(::isSceneAnimation) && seconds++ < 60) idle(1)
        assertTrue("${grandpa.skeleton.played}", grandpa.skeleton.played.any(::isSceneAnimation))
        // A command's scene takes his routine's place and hands back to it when it ends.
        assertTrue(landscape.handleCommand("turns"))
        idle(1)
        assertTrue(grandpa.script is village.grandpa.TurnsScript)
        idle(30)
        assertTrue(grandpa.script is GrandpaWander)
    }

    @Test
    fun hisScenesEndAndHisRoutinePlaysOn() {
        start()
        arena.ufo.abductionRate = 0f
        landscape.context.setSeasonId("winter")
        for (scene in listOf(GrandpaSledding(), ShamanScene(), BenchChickenScene())) {
            val wander = GrandpaWander()
            wander.runNext(scene.apply { setActor(grandpa); setup() })
            grandpa.runScript(wander)
            var seconds = 0
            while (!scene.isFinished && seconds++ < 300) idle(1)
            idle(5)
            assertTrue(scene.getId(), scene.isFinished && grandpa.script === wander)
        }
    }

    private fun isSceneAnimation(a: String) = a.contains('/') || a in SCENE_STARTS || a.startsWith("exercise_")

    @Test
    fun busyGrandpaOnlyIdles() {
        start()
        arena.ufo.abductionRate = 0f
        grandpa.startActivity("photo")
        val played = restart(30)
        assertTrue(played.isNotEmpty())
        assertEquals(setOf("idle"), played.toSet())
    }

    @Test
    fun winterScenesArePickedOnlyInWinter() {
        start()
        val wander = GrandpaWander().apply { setActor(grandpa) }
        fun winterPicks() = (1..300).map { wander.pickRandomScript() }.count { it is GrandpaSledding || it is GrandpaSkiScene }
        assertEquals(0, winterPicks())
        landscape.context.setSeasonId("winter")
        idle(1)
        assertTrue(winterPicks() > 0)
    }

    @Test
    fun theUfoComesForGrandpaWhenItsActivityIsHigh() {
        start()
        arena.ufo.abductionRate = 100f
        grandpa.startActivity("photo")
        // The pets, busy, call no UFO of their own: a visit of theirs that ends lets it go while he waits for it.
        arena.cat.startActivity("photo")
        arena.dog.startActivity("photo")
        val played = restart(30)
        val ufo = played.indexOf("ufo/default")
        assertTrue("$played", ufo >= 0)
        assertEquals(listOf("mini_scene/scratch_head", "reaction/nevermind"), played.drop(ufo).filter { it.startsWith("mini_scene/") || it.startsWith("reaction/") }.take(2))
        assertTrue(arena.ufo.skeleton.played.contains("ufo_arrive"))
    }

    @Test
    fun theDogPlaysGrandpasGamesOneAfterAnother() {
        start()
        arena.ufo.abductionRate = 0f
        // His own routine, busy, only idles: its games can't take the dog meanwhile.
        grandpa.getBusyFlag().setValue(true)
        val dog = arena.dog
        // As his routine plays a game: he waits with it, the dog takes its spot, he lets it go once done.
        fun play(game: village.interaction.Interaction, animation: String) {
            game.prepare()
            grandpa.setInteraction(game)
            assertTrue(dog.tryOccupy(game.getSpot()))
            idle(30)
            grandpa.setInteraction(null)
            assertTrue(dog.skeleton.played.toString(), animation in dog.skeleton.played)
        }
        play(village.interaction.StickInteraction(grandpa, dog), "stick_run")
        play(village.interaction.SausageInteraction(grandpa, dog), "sausage_eat")
    }

    companion object {
        /** The first animation of each of the village's scenes in grandpa's list. */
        private val SCENE_STARTS = setOf(
            "bench_sit", "easel_set", "duck_feed", "kite_run", "mushroom_search", "pullups_jump", "scythe_swing",
            "skates_on", "snowman_roll", "spade_dig", "sunbathe_lie", "swim_undress", "tree_climb", "turn_left", "pig_chase_run"
        )
    }
}
