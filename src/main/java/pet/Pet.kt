package pet

import landscape.VillageLand
import stage.Command
import stage.StageScript
import stage.WalkTarget
import village.cat.UserInteraction
import village.motion.WalkToScript

/**
 * A pet's activity: it walks to the target and plays what the target gives there (or runs the
 * script it was made with), under its activity id, resting after it when told to.
 */
class ActivityCommand private constructor(private val target: WalkTarget?, private val script: StageScript?) : Command() {
    constructor(target: WalkTarget) : this(target, null)
    constructor(script: StageScript) : this(null, script)

    private var optional = false
    private var activityId: String? = null
    private var rest = false

    fun setOptional(b: Boolean) {
        optional = b
    }

    fun setActivityId(id: String) {
        activityId = id
    }

    fun setRest(b: Boolean) {
        rest = b
    }

    override fun doStart() {
        // An optional target that went away meanwhile is given up.
        if (target != null && optional && !target.isAvailable()) return fail()
        activityId?.let { getActor().startActivity(it) }
        if (target != null) {
            addCommand(WalkToScript(target.getTargetX()))
            addAction { arrive(target) }
            target.createScript()?.let { addCommand(it) }
        }
        script?.let { addCommand(it) }
        if (rest) playAnimation("sit")
    }

    private fun arrive(target: WalkTarget) {
        val actor = getActor()
        target.getLevelId()?.let { actor.setLevelId(it) }
        target.getNodeId()?.let { (actor as? character.Character)?.setCurrentPlace(it) }
        val choice = target.getChoices().firstOrNull { it.direction == actor.getDirection() }
        when {
            target.getApproachDirection() != 0 -> actor.setDirection(target.getApproachDirection())
            choice != null -> actor.setDirection(choice.then)
        }
    }

    override fun doFinish() {
        if (activityId != null) getActor().stopActivity()
    }

    override fun toString() = "ActivityCommand(${target ?: script})"
}

/** A target the cat goes to on a level of the village. */
abstract class CatTarget(levelId: VillageLand.LevelId) : WalkTarget(levelId) {
    abstract override fun createScript(): StageScript
}

/** How a cat goes about its targets: far ones are reached in steps, with a pause between. */
class CatBehavior(private val interaction: UserInteraction) {
    fun findIntermediateTarget(target: WalkTarget): WalkTarget? {
        val x = interaction.skeleton.getWorldX()
        val dx = target.getTargetX() - x
        if (Math.abs(dx) <= STEP) return null
        return WalkTarget().apply { setLocationX(x + Math.signum(dx) * STEP) }
    }

    companion object {
        const val STEP = 400f
    }
}

enum class CatPose(val animation: String) {
    SIT("sit"), STAND("stand")
}
