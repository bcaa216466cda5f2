/*
 * Runs grandpa's woodcutting scene. doStart builds the whole queue up front: a start animation, 8
 * to 14 random chop rounds and a finish. It then queues collecting the firewood, progress step 2,
 * and walking out and exiting, so onQueueEmpty has nothing to add. The chopper is a lazily built
 * ChopWoodAnimation tied to map point 35. doInit creates a hidden firewood skeleton actor.
 * CollectTask lifts the view's pseudo-Z and attaches the firewood prop, and doDispose removes that
 * prop and resets pseudo-Z to NaN.
 */
package app.fishing

import actor.SceneProgress
import anim.Action
import anim.LoopAnimation
import anim.NamedAnimation
import geom.Offset
import rs.lib.mp.spine.SpineTrackEntry
import script.Chopper
import script.Command
import script.EventDispatcher
import script.SkeletonActor
import script.SpineAnimator
import actor.LandscapeActor
import skeleton.TrackRequest
import task.Scene
import walk.ExitTask
import walk.PositionTask
import walk.ResetAction
import walk.WalkAction
import kotlin.math.sqrt
import kotlin.random.Random

class WoodcutterScene : BaseScene("grandpa_woodcutter"), EventDispatcher.JsEventListener<EventDispatcher.Event> {
    /**
     * Built on first getChopper call, not at construction.
     */
    private val lazyChopper by lazy { ChopWoodAnimation() }

    private val scriptAnimator = ScriptAnimator(this)

    /**
     * The chopper for this scene.
     */
    override fun getChopper(): Chopper {
        return lazyChopper
    }

    /**
     * Narrows the return type so inner tasks get this scene's ScriptAnimator.
     */
    override fun getAnimator(): ScriptAnimator {
        return scriptAnimator
    }

    override fun onQueueEmpty() {
    }

    // Events are ignored.
    override fun onEvent(event: EventDispatcher.Event) {
    }

    override fun doDispose() {
        getDispatcher().removeListener(this)
        getCharacter().removeProp("firewood")
        // Undoes the pseudo-Z set by CollectTask.onStart.
        getView().setPseudoZ(Float.NaN)
    }

    override fun doStart() {
        enqueue(NamedAnimation("woodcutter/choop_wood_start"))

        // The upper bound is exclusive, so this gives 8 to 14 rounds.
        var chopCount = Random.nextInt(8, 15)
        while (chopCount > 0) {
            // Values 0 to 4: 0 and 1 are the two miss variants (20% each), and 2 to 4 are a real
            // chop (60%).
            when (Random.nextInt(0, 5)) {
                0 -> {
                    val fail = LoopAnimation("woodcutter/choop_wood_fail")
                    fail.setSound(getVillage().resolveSound("chop_fail.ogg"))
                    enqueue(fail)
                }
                1 -> {
                    val fail = LoopAnimation("woodcutter/choop_wood_fail_2")
                    fail.setSound(getVillage().resolveSound("chop_fail.ogg"))
                    enqueue(fail)
                }
                else -> {
                    val chop = LoopAnimation("woodcutter/choop_wood")
                    chop.setSound(getVillage().resolveSound("chop.ogg"))
                    enqueue(chop)
                    // In phase 1 every chop is followed by a pause; in phase 2 about a third are;
                    // in other phases none are.
                    if (getSeasonInfo().getPhase() == 1 || (getSeasonInfo().getPhase() == 2 && getRandom().nextFloat() < 0.33f)) {
                        enqueue(LoopAnimation("woodcutter/choop_wood_idle"))
                    }
                }
            }

            // Falls as the season progresses. Progress 0 gives 0.5, 0.75 gives 0.25, and 1 gives
            // 0. Progress above 1 makes sqrt return NaN, the comparison false, and no sweat is
            // queued.
            val sweatChance = sqrt(1f - getSeasonInfo().getProgress()) * 0.5f
            if (getRandom().nextFloat() < sweatChance) {
                enqueue(NamedAnimation("woodcutter/choop_sweat"))
            }
            chopCount--
        }
        enqueue(NamedAnimation("woodcutter/choop_wood_finish"))
        enqueue(CollectTask())
        // Progress step 2 is set only after collecting, before grandpa walks away.
        enqueue(SceneProgress.SetStep(2))
        enqueue(WalkAction(2))
        enqueue(PositionTask(2))
        enqueue(ResetAction())
        enqueue(createLeaveTask())
        enqueue(ExitTask())
    }

    override fun doInit() {
        super.doInit()
        createFirewoodActor()
    }

    /**
     * Collecting and finishing always use the fixed forward rotation, whichever direction is
     * requested.
     */
    override fun getRotationAnim(animName: String, isWalking: Boolean): String? {
        return when (animName) {
            "woodcutter/choop_wood_collect", "woodcutter/choop_wood_finish" -> "rotation/0"
            else -> super.getRotationAnim(animName, isWalking)
        }
    }

    private fun createFirewoodActor() {
        val actor = SkeletonActor(getVillage())
        actor.isVisible = false
        actor.name = "firewood"
        actor.setSkeletonDir("grandpa")
        actor.setAtlasDir("grandpa")
        actor.setSkeletonFiles(arrayOf("firewood.skel"))
        actor.setDefaultAnimation("animation")
        actor.scale = 1f
        actor.whenLoaded { attachFirewood(actor, it as LandscapeActor) }
    }

    private fun attachFirewood(actor: SkeletonActor, loaded: LandscapeActor) {
        if (!getStage().disposed) {
            getStage().getContent().addChild(actor)
        }
    }

    private inner class ChopWoodAnimation: Chopper() {
        /**
         * Fixes the chopper at map point 35, facing -1, on animator track 1, in auto mode.
         */
        init {
            setPointId(35)
            setFacing(-1f)
            setTrackIndex(1)
            setAuto(true)
        }

        override fun getOwner(): Scene {
            return this@WoodcutterScene
        }
    }

    inner class ScriptAnimator(script: Command): SpineAnimator(script) {

        override fun setTrack(trackIdx: Int, data: TrackRequest): SpineTrackEntry {
            return super.setTrack(trackIdx, data)
        }
    }

    inner class CollectTask(): Action() {
        private val myName = "collect"

        override fun getName(): String {
            return myName
        }

        override fun onStart() {
            getAnimator().play(0, targetAnim, false)
            // Draws grandpa just in front of point 35. For example, a point at Y 200 gives
            // pseudo-Z 201.
            getView().setPseudoZ(getMap().getPoint(35).getPosition().getValues()[1] + 1f)
        }

        override fun onTick(dt: Float) {
            // showFirewoodEffect is given to tickTrackThen as the follow-up for track 0's collect
            // animation.
            tickTrackThen(0, dt) { showFirewoodEffect(this@WoodcutterScene) }
        }

        /**
         * Attaches the `firewood` prop to grandpa.
         */
        private fun showFirewoodEffect(scene: WoodcutterScene) {
            scene.getCharacter().attachProp(
                1, 3, "firewood", null, 0f,
                1f, Offset(0f), Offset(-10f, -91f), 0.5f
            )
        }

        /**
         * Initialized during construction, so it is already set when onStart runs, even though it
         * is declared below.
         */
        private val targetAnim = "woodcutter/choop_wood_collect"
    }

    companion object
}
