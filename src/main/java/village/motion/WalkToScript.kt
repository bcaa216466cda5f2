package village.motion

import stage.StageScript

/** Walks the actor to x, facing the way it goes; fast walking runs. Speeds are in units per second. */
open class WalkToScript(private val targetX: Float, private val animation: String? = null) : StageScript() {
    private var fast = false

    fun setFast(b: Boolean) {
        fast = b
    }

    override fun doStart() {
        val actor = getActor()
        val dx = targetX - actor.worldX
        if (dx == 0f) {
            finish()
            return
        }
        actor.direction = if (dx > 0) 1 else 2
        actor.playAnimation(animation ?: if (fast) "run" else "walk", true)
        later(Math.abs(dx) * 1000f / (if (fast) 250f else 100f)) {
            actor.worldX = targetX
            finish()
        }
    }
}
