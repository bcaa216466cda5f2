package flow

import stage.StageScript
import stage.StateSignal
import stage.WaitFor

/** Waits, beside the dog's script, until the signal holds. */
class Await(signal: StateSignal) : WaitFor(signal)

/** Runs a script beside the one that started it. */
class Background(private val s: StageScript) : StageScript() {
    override fun doStart() = s.start(getActor()) { finish() }

    override fun doCancel() = s.cancel()
}
