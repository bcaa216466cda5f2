package movement

import action.Action
import geom.Offset
import village.motion.WalkToScript

/** Walks to a scene point, shifted by the offset when one is given. */
class WaitAction(private val point: Int, private val offset: Offset? = null, private val flag: Boolean = false) : Action() {
    override fun onStart() {
        val x = getActor().arena.getPathNetwork().getPoint(point).getPosition().getCoords()[0] + (offset?.getCoords()?.get(0) ?: 0f)
        WalkToScript(x).start(getActor()) { if (isRunning) finish() }
    }
}

/** Clears what the actor's tracks play. */
class ResetAction : Action() {
    override fun onStart() {
        getActor().resetState()
        finish()
    }
}
