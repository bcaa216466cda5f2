package movement

import action.Action
import app.fishing.Grandpa
import geom.Offset
import village.motion.WalkToScript
import village2.Timeout

/**
 * Walks to a scene point, shifted by the offset when one is given, in the walk the scene picks; a
 * walking grandpa's steps are signalled (1 and 2 by turns).
 */
class WalkAction(private val point: Int, private val offset: Offset? = null, private val flag: Boolean = false) : Action() {
    private var precise = false
    private var turnAround = true
    private var stepCount = 0

    fun setPrecise(b: Boolean) {
        precise = b
    }

    fun setTurnAround(b: Boolean) {
        turnAround = b
    }

    override fun onStart() {
        val x = getActor().arena.getPathNetwork().getPoint(point).getPosition().getCoords()[0] + (offset?.getCoords()?.get(0) ?: 0f)
        val scene = script()
        scene.getAnimator().setBaseAnimationName("walk")
        WalkToScript(x, scene.getWalkAnimation(0f, precise || !turnAround)).start(getActor()) { if (isRunning) finish() }
        step()
    }

    private fun step() {
        if (!isRunning) return
        (getActor() as? Grandpa)?.getStepSignal()?.fire(stepCount++ % 2 + 1)
        Timeout(STEP_MS) { step() }.start()
    }

    companion object {
        const val STEP_MS = 500f
    }
}

/** Clears what the actor's tracks play. */
class ResetAction : Action() {
    override fun onStart() {
        getActor().resetState()
        script().resetAttachments(this)
        finish()
    }
}

/** Hides the actor: it has gone indoors or out of the scene, which ends with it. */
class HideAction : Action() {
    override fun onStart() {
        getActor().isVisible = false
        script().finish()
        finish()
    }
}
