package stage

/**
 * An actor as the cast's scripts see it: get/set calls for its place, the activity it is busy with
 * and the level of the landscape it stands on.
 */
open class SkeletonActor(arena: Arena, actorName: String) : StageActor(arena, actorName) {
    private var activity: String? = null
    private var previousActivity: String? = null
    private var levelId: Stage.Level = Stage.Level.undefined()

    fun getName(): String = name ?: ""

    fun getDirection() = direction

    fun setDirection(d: Int) {
        direction = d
    }

    fun getDirectionSign() = if (direction == 1) 1f else -1f

    fun getWorldX() = worldX

    fun setWorldX(x: Float) {
        worldX = x
    }

    fun setWorldZ(z: Float) {
        worldZ = z
    }

    fun isVisible() = isVisible

    fun setVisible(b: Boolean) {
        isVisible = b
    }

    fun getLevelId() = levelId

    fun setLevelId(level: Stage.Level) {
        levelId = level
    }

    /** The activity the actor is busy with; the village asks it no other while it lasts. */
    open fun startActivity(id: String) {
        previousActivity = activity
        activity = id
    }

    fun stopActivity() {
        previousActivity = activity
        activity = null
    }

    fun getCurrentActivity() = activity

    fun getPreviousActivity() = previousActivity

    fun isBusy() = activity != null

    /** A script that held the actor lets it go: its activity ends. */
    open fun release() = stopActivity()

    /** True while the actor runs no script, or only the loop that waits for its next choice. */
    fun createIdleSignal() = StateSignal { script == null || (script as? Command)?.isIdle() == true }
}

/** A state scripts wait for (Pause, Await): it holds once set, or while its test passes. */
class StateSignal(private val test: () -> Boolean = { false }) {
    private var set = false

    fun set() {
        set = true
    }

    fun isSet() = set || test()
}

/** Waits, checking every tenth of a second, until the signal holds. */
open class WaitFor(private val signal: StateSignal) : StageScript() {
    override fun doStart() = check()

    private fun check() {
        if (signal.isSet()) finish() else later(100f) { check() }
    }
}

/** The stage's levels: a landscape names its own (VillageLand.LevelId). */
class Stage {
    interface Level {
        companion object {
            private val UNDEFINED = object : Level {
                override fun toString() = "undefined"
            }

            fun undefined(): Level = UNDEFINED
        }
    }
}
