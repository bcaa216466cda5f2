/*
 * Runs grandpa's bench scene. doStart queues a walk to this slot's bench position, a sit and one
 * feeding animation. After that, onQueueEmpty keeps adding one weighted random idle animation at a
 * time until sitRequested is set or elapsed time passes 120. Then it queues getting up and
 * leaving. All inner tasks play on animator track 0. The scene-level feedPending flag is shared by
 * every ActionTask, so each feeding animation feeds the chickens at most once.
 */
package app.fishing

import anim.Action
import rnd.WeightedChoice as RandomPicker
import geom.Offset
import script.EventDispatcher
import script.IdleAction
import skeleton.TrackRequest
import walk.PositionTask
import walk.ResetAction
import walk.WalkAction

/**
 * Grandpa sitting on a bench feeding chickens.
 */
class BenchChickenScene : BaseScene("grandpa_bench_chicken_feed"), EventDispatcher.JsEventListener<EventDispatcher.Event> {
    /**
     * Only read in onQueueEmpty: when true, the next empty queue ends the sitting loop no matter
     * how much time has passed.
     */
    private var sitRequested = false

    override fun doStart() {
        getController().setEnabled(false)
        getSharedActors().add(getVillage().getBench())

        enter()
        // The intro is queued only when the season is active and the character is not busy; the
        // walk and sit follow either way.
        if (getSeasonInfo().isActive() && !getCharacter().isBusy()) {
            enqueue(BaseScene.IntroTask())
        }

        // The X coordinate comes from the village layout for this scene's slot; the Y coordinate
        // is fixed at 65.
        val position = Offset(getVillage().getLayout().getBenchX(getSlot()), 65f)
        val walkTask = PositionTask(34)
        walkTask.setTarget(position)
        enqueue(walkTask)
        enqueue(SitTask())
        enqueue(ActionTask("bench/bench_idle_feed_chicken"))

        super.doStart()
    }

    // Keeps playing random idle animations until grandpa has sat long enough, then gets up and leaves.
    override fun onQueueEmpty() {
        // Either condition ends the loop. For example, elapsed 121 with sitRequested false queues
        // the exit sequence; elapsed 90 picks another idle animation.
        if (sitRequested || getElapsedTime() > 120f) {
            enqueue(GetUpTask())
            enqueue(WalkAction(2))
            enqueue(ResetAction())
            enqueue(createLeaveTask())
            enqueue(IdleAction())
            return
        }

        // With weights 1:1:2, feeding is picked about half the time and each plain idle about a
        // quarter.
        enqueue(ActionTask(idleAnimPicker.pick()))
    }

    inner class GetUpTask(): Action() {
        private val myName = "getup"

        override fun getName(): String {
            return myName
        }

        override fun onStart() {
            val animator = getAnimator()
            // Sets track 0 to the sit animation through a TrackRequest rather than play(), then
            // ticks that track until advance moves on.
            animator.setTrack(0, TrackRequest("bench/bench_sit", false, false, true))
        }

        override fun onTick(dt: Float) {
            tickTrack(0, dt)
            advance(dt)
        }
    }

    inner class SitTask(): Action() {
        private val myName = "sit"

        override fun getName(): String {
            return myName
        }

        override fun onStart() {
            val animator = getAnimator()
            // benchAnims[0] is the sit animation, started on track 0 without the loop flag.
            animator.play(0, benchAnims[0], false)
        }

        override fun onTick(dt: Float) {
            tickTrack(0, dt)
            advance(dt)
        }
    }

    // Events are ignored.
    override fun onEvent(event: EventDispatcher.Event) {
    }

    override fun doDispose() {
        super.doDispose()
        getDispatcher().removeListener(this)
    }

    inner class ActionTask(private val animName: String): Action() {
        private val myName = "action($animName)"

        override fun getName(): String {
            return myName
        }

        override fun onStart() {
            // Re-armed on every ActionTask start, so each new run of the feeding animation can
            // feed once.
            feedPending = true
            getAnimator().play(0, animName, false)
        }

        override fun onTick(dt: Float) {
            val entry = getSkeletonView().getTracks()[0]
            // Feed the chickens once, past the middle of the feeding animation.
            if (animName == benchAnims[3] && feedPending && entry != null) {
                // The fraction of the track played. For example, trackTime 1.2 of duration 2.0
                // gives 0.6, which passes 0.5 and triggers the feed.
                val progress = entry.trackTime / entry.trackDuration
                if (progress > 0.5f) {
                    getVillage().getChickens().feed(34)
                    feedPending = false
                }
            }

            tickTrack(0, dt)
            advance(dt)
        }
    }

    /**
     * Sitting uses "rotation/0" going forward and no rotation animation going backward; every
     * other animation defers to the base scene.
     */
    override fun getRotationAnim(walkAnim: String, isForward: Boolean): String? {
        if (walkAnim == "bench/bench_sit") {
            return if (isForward) "rotation/0" else null
        }
        return super.getRotationAnim(walkAnim, isForward)
    }

    private var feedPending = true

    override fun getMixDuration(cur: String, next: String): Float {
        // Only a transition from sitting to sitting gets the short 0.1 mix; all other pairs use
        // the base duration.
        if (cur == next && cur == "bench/bench_sit") return 0.1f
        return super.getMixDuration(cur, next)
    }

    /**
     * Code looks entries up by index (0 = sit, 3 = feeding), so reordering this array changes
     * behavior.
     */
    private val benchAnims = arrayOf(
        "bench/bench_sit",
        "bench/bench_idle_1",
        "bench/bench_idle_2",
        "bench/bench_idle_feed_chicken"
    )

    /**
     * Must stay below benchAnims, because this initializer reads that array during construction.
     */
    private val idleAnimPicker = RandomPicker(arrayOf(
        1f to benchAnims[1],
        1f to benchAnims[2],
        2f to benchAnims[3]
    ))

    companion object
}
