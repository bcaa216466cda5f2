package motion

import geom.Offset
import stage.StageActor

/** How an actor's motion follows its target velocity. */
class Steering {
    enum class Mode { INERTIA }
}

/**
 * An actor's movement: its velocity, x y z in units per frame (30 a second). A scene that steers the actor
 * by hand (accelerate) moves it by that velocity.
 */
class Motion(private val actor: StageActor? = null) {
    private val velocity = Velocity()
    private var mode = Steering.Mode.INERTIA
    private var inertia = 1f
    private var active = true

    fun getVelocity() = velocity

    fun velocity() = velocity

    fun setMode(m: Steering.Mode) {
        mode = m
    }

    /** Seconds it takes the velocity to reach its target. */
    fun setInertia(s: Float) {
        inertia = s
    }

    /** An active motion is the engine's own; an inactive one moves only when the scene accelerates it. */
    fun setActive(b: Boolean) {
        active = b
    }

    fun acceleration() = 1f / inertia

    /** Turns the velocity toward the target (x, and z sideways) and moves the actor by it. */
    fun accelerate(target: Offset, acceleration: Float, dt: Float) {
        val k = (acceleration * dt).coerceAtMost(1f)
        val v = velocity.components()
        v[0] += (target.components()[0] - v[0]) * k
        v[2] += (target.components()[1] - v[2]) * k
        actor?.let {
            it.worldX += v[0] * dt * FPS
            it.worldZ += v[2] * dt * FPS
        }
    }

    class Velocity {
        private val components = FloatArray(3)

        fun getComponents() = components

        fun components() = components
    }

    companion object {
        const val FPS = 30f
    }
}
