package village.animal

import stage.StageScript
import util.Direction

enum class Pose { STAND, SIT }

/** Runs across with the given gait: the animation loops while the actor covers RUN_DISTANCE. */
class RunAnimationScript(private val animation: String) : StageScript() {
    override fun doStart() {
        val actor = getActor()
        actor.playAnimation(animation, true)
        later(RUN_MS) {
            actor.worldX += Direction.sign(actor.direction) * RUN_DISTANCE
            finish()
        }
    }

    companion object {
        const val RUN_DISTANCE = 600f
        const val RUN_MS = 2400f
    }
}
