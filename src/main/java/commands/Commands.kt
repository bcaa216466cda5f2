package commands

import stage.StageScript
import stage.StateSignal
import stage.WaitFor

/** Holds the command queue until the signal holds. */
class Pause(signal: StateSignal) : WaitFor(signal)

/** A short pause between the steps of a scene, so that two actors stay in step. */
class Wait : StageScript() {
    override fun doStart() = later(WAIT_MS) { finish() }

    companion object {
        const val WAIT_MS = 500f
    }
}
