package nativeland

import rs.core.p
import stage.Arena

/**
 * The arena of a native landscape: one object is both the landscape part and the stage arena.
 * Landscape parts added to it (fence, house, pond) draw into its content among the actors. It is
 * ready once its first rebuild is done.
 */
open class LandscapeArena : Arena() {
    private val readyActions = ArrayList<() -> Unit>()
    var isReady = false
        private set

    /** Marks a step of the arena's work in the log. */
    fun start(name: String) {
        p("$logName: $name")
    }

    /** Runs the action now when the arena is ready, else when it gets ready. */
    fun whenReady(action: () -> Unit) {
        if (isReady) action() else readyActions.add(action)
    }

    protected fun runReadyAction() {
        isReady = true
        val actions = readyActions.toList()
        readyActions.clear()
        for (a in actions) a()
    }
}
