package stage

import landscape.VillageLand

/**
 * Where an actor walks to, and what it plays there (createScript). Only an enabled target is
 * available.
 */
open class WalkTarget(private val levelId: VillageLand.LevelId? = null) {
    /** Which way the actor may stand there, and the one it then turns to. */
    class Choice(val direction: Int, val then: Int = direction)

    private var x = 0f
    private var xRange = arrayOf(0f, 0f)
    private var approachDirection = 0
    private var priority = 0
    private var choices = arrayOf<Choice>()
    private var snap = false
    private var stopOnArrival = false
    private var exclusive = false

    fun getLevelId() = levelId

    fun setPriority(p: Int) {
        priority = p
    }

    fun setLocationX(x: Float) {
        this.x = x
    }

    fun setXRange(range: Array<Float>) {
        xRange = range
    }

    fun setApproachDirection(d: Int) {
        approachDirection = d
    }

    fun getApproachDirection() = approachDirection

    fun setChoices(c: Array<Choice>) {
        choices = c
    }

    fun getChoices() = choices

    fun setSnapToTarget(b: Boolean) {
        snap = b
    }

    fun setStopOnArrival(b: Boolean) {
        stopOnArrival = b
    }

    fun setExclusive(b: Boolean) {
        exclusive = b
    }

    /** In the village's x; a target that does not snap takes any x of its range. */
    open fun getTargetX(): Float {
        val origin = levelId?.originX ?: 0f
        if (snap || xRange[0] == xRange[1]) return origin + x
        return origin + xRange[0] + Math.random().toFloat() * (xRange[1] - xRange[0])
    }

    open fun isEnabled() = true

    fun isAvailable() = isEnabled()

    /** An actor reaches a target on its own level, or one that names none. */
    fun isReachableBy(actor: StageActor) = levelId == null || (actor as? SkeletonActor)?.getLevelId() === levelId

    /** What the actor plays on arrival; null plays nothing. */
    open fun createScript(): StageScript? = null

    private var nodeId: Int? = null
    private var y = 0f

    /** The node of the village's path network the target stands for (the bench, the door): the actor's place there. */
    fun setNodeId(id: Int) {
        nodeId = id
    }

    fun getNodeId() = nodeId

    /** The spot's depth; the stand-in renderer draws the walker at its own. */
    fun setY(value: Float) {
        y = value
    }
}
