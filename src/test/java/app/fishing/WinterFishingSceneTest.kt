/*
 * Drives a running village frame by frame, ten frames for each second passed to idle, to check
 * grandpa's winter ice fishing as the fish command starts it: its opening steps and round loop,
 * the tint and glare on the fish he lands, and how his sleep answers the cat. Every test calls
 * fishInWinter first, which starts the village, turns UFO visits off, sets the season to winter
 * and issues the command. Rare outcomes can take many rounds, so idleUntil issues the command
 * again whenever the activity tracker no longer reports fishing, and the scene keeps going until
 * the condition holds or the bound runs out.
 */
package app.fishing

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stage.EventDispatcher
import village.cat.UserInteraction
import village2.RunningVillage

/** Grandpa's ice fishing, started by the village's fish command in winter. */
@RunWith(RobolectricTestRunner::class)
class WinterFishingSceneTest {
    private val running = RunningVillage()
    private val landscape = running.landscape
    private val arena = landscape.villageArena
    /**
     * The tracker is read for the fishing and fishing_sleep activities and also serves as the
     * event channel in the sleep test.
     */
    private val activities = arena.villageState.getActivityTracker()
    private val grandpa get() = arena.grandpa

    private fun fishInWinter() {
        running.start()
        // A rate of 0 keeps the UFO from coming for grandpa while the scene plays.
        arena.ufo.abductionRate = 0f
        landscape.context.setSeasonId("winter")
        idle(1f)
        // A horse walk of grandpa's routine, when it ends, starts his routine again over the scene under test.
        arena.horse.runScript(stage.AnimationScript("graze", 1e9f))
        assertTrue(landscape.handleCommand("fish"))
    }

    /**
     * The frame count is (seconds * 10).toInt(), so idle(0.1f) runs one frame and idle(0.2f) runs
     * two.
     */
    private fun idle(seconds: Float) = repeat((seconds * 10).toInt()) {
        running.frame()
    }

    /**
     * skeleton.played keeps every animation played so far, so tests take its size or a prefix
     * first and drop that part to see only the newer plays.
     */
    private fun fishing() = grandpa.skeleton.played.filter { it.startsWith("fishing/winter/") }

    /** Idles until the condition holds, fishing again whenever a scene has packed up; false past the bound. */
    private fun idleUntil(seconds: Int, condition: () -> Boolean): Boolean {
        // Each step checks the condition before it runs a single frame, so idleUntil(900) allows
        // up to 9000 frames; past the bound it returns whatever one last check gives.
        repeat(seconds * 10) {
            if (condition()) return true
            // The assert fails the test if the village refuses the command.
            if (!activities.isActive("fishing")) assertTrue(landscape.handleCommand("fish"))
            idle(0.1f)
        }
        return condition()
    }

    @Test
    fun fishDrillsTheHoleAndFishesRoundAfterRoundWhileTheCatSeesItUntilCalledAway() {
        fishInWinter()
        // Right after the command, and before any frame, the bucket is still among his props.
        assertEquals(2 to 2, grandpa.props["bucket"])
        idle(30f)
        val played = fishing()
        // The opening comes in this fixed order before any round starts.
        assertEquals(listOf("fishing/winter/start", "fishing/winter/drill_hole", "fishing/winter/start_2"), played.take(3))
        val loop = listOf("idle", "sleep/start", "sleep/default", "sleep/finish", "fail", "fail_cola", "success").map { "fishing/winter/$it" }
        // A size above 4 means at least two loop plays after the opening, and no opening animation
        // appears again.
        assertTrue("$played", played.size > 4 && loop.containsAll(played.drop(3)))
        assertNull(grandpa.props["bucket"])
        assertTrue(activities.isActive("fishing"))
        // Another command ends both activities at once, with no frame in between.
        assertTrue(landscape.handleCommand("tamburin"))
        assertFalse(activities.isActive("fishing") || activities.isActive("fishing_sleep"))
    }

    @Test
    fun onlyTheGoldFishGlowsAndLightsItsGlare() {
        fishInWinter()
        val skeleton = grandpa.skeleton
        var other = false
        // The first fish other than the gold one is checked once, with no glare attachment and no
        // slot tint; the flag keeps later ones from being checked again.
        assertTrue(idleUntil(900) {
            val fish = skeleton.attachments["fish"]
            if (!other && fish != null && fish != "gold_fish") {
                other = true
                assertNull(skeleton.attachments["fx_0003_glare_3"])
                assertTrue(skeleton.slotColorTransforms.isEmpty())
            }
            fish == "gold_fish"
        })
        // Two more frames pass before the glare and the tints are read.
        idle(0.2f)
        assertEquals("fx_0003_glare_1", skeleton.attachments["fx_0003_glare_3"])
        // getValue throws if the fish slot has no tint, so the gold fish must have one.
        val fish = skeleton.slotColorTransforms.getValue("fish")
        // The glare is the fish's pulsing light tinted again at 0.75.
        assertEquals(fish[3] * 0.75f, skeleton.slotColorTransforms.getValue("fx_0003_glare_3")[3], 1e-5f)
    }

    @Test
    fun theCatAskingSleepingGrandpaIsAnsweredAndHeSleepsOnUntilHePacksUp() {
        fishInWinter()
        // He must be asleep and still fishing; sleep alone, after he has packed up, would not do.
        assertTrue(idleUntil(600) { activities.isActive("fishing_sleep") && activities.isActive("fishing") })
        val scene = grandpa.script as WinterFishingScene
        val answers = ArrayList<EventDispatcher.Event>()
        activities.addListener("interaction_response", object : EventDispatcher.EventListener<EventDispatcher.Event> {
            override fun onEvent(event: EventDispatcher.Event) {
                answers.add(event)
            }
        })
        // The request goes out with the cat's script as its sender and code 0. It is answered
        // within the same dispatch, because the count is checked with no frame run.
        activities.dispatch(EventDispatcher.Event("interaction_request", arena.cat.script as UserInteraction, 0))
        assertEquals(1, answers.size)
        // The scene itself answers with code 1.
        assertTrue(answers[0].sender() === scene && answers[0].code() == 1)
        val before = fishing().size
        // The wait runs 10 seconds past the scene's longest duration, so it must end within it.
        idle(FishingScene.maxDuration() + 10f)
        val played = fishing().drop(before)
        val finish = played.indexOf("fishing/winter/finish")
        // Every play before finish is the sleep loop, so he neither wakes for the cat nor starts
        // another round.
        assertTrue("$played", finish > 0 && played.take(finish).all { it == "fishing/winter/sleep/default" })
        assertFalse(activities.isActive("fishing"))
        // The bucket he put down at the start is his again.
        assertEquals(2 to 2, grandpa.props["bucket"])
        // The same scene object is still his script after it has ended.
        assertTrue(grandpa.script === scene)
    }
}
