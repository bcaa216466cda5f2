package flow

import stage.SkeletonActor
import stage.StageScript
import stage.StateSignal
import stage.WaitFor

/** Waits, beside the dog's script, until the signal holds. */
class Await(signal: StateSignal) : WaitFor(signal)

/** Runs a script beside the one that started it; it holds the actor for its activity (the dog's game), which ends with it. */
class Background(private val s: StageScript) : StageScript() {
    override fun doStart() = s.start(getActor()) { finish() }

    override fun doFinish() = release()

    override fun doCancel() {
        s.cancel()
        release()
    }

    private fun release() = (getActor() as SkeletonActor).release()
}
