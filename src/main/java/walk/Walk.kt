package walk

import action.Action
import geom.Offset
import village.motion.WalkToScript

typealias WalkAction = movement.WalkAction
typealias ResetAction = movement.ResetAction

/** The scene's last step: after it the scene ends and grandpa goes back to his day. */
class ExitTask : Action() {
    override fun onStart() = finish()
}

/** Walks to a place of the scene: a point given by number or its position. */
class PositionTask(private var target: Offset) : Action() {
    private var point: Int? = null

    constructor(point: Int) : this(Offset(0f)) {
        this.point = point
    }

    /** An exact place beside the point (a bench seat) is walked to in its stead. */
    fun setTarget(o: Offset) {
        target = o
        point = null
    }

    override fun onStart() {
        val x = point?.let { getActor().arena.getPathNetwork().getPoint(it).getPosition().getCoords()[0] } ?: target.getCoords()[0]
        WalkToScript(x).start(getActor()) { if (isRunning) finish() }
    }
}
