package village.script

import stage.AnimationsScript
import stage.StageScript

/** A visitor's routine: away for the interval, then its pass with the animations, again and again. */
open class TripScript(private val intervalMs: Float, private vararg val animations: String) : StageScript() {
    private var pass: StageScript? = null

    override fun doStart() {
        later(intervalMs) { nextPass() }
    }

    private fun nextPass() {
        val s = createPass()
        pass = s
        s.start(getActor()) { later(intervalMs) { nextPass() } }
    }

    override fun doCancel() {
        pass?.cancel()
    }

    protected open fun createPass(): StageScript = AnimationsScript(*animations)
}

/** A small creature's visit: it plays its animation for a while and is gone (disposed). */
open class VisitScript(private val animation: String, private val durationMs: Float) : StageScript() {
    override fun doStart() {
        val actor = getActor()
        actor.playAnimation(animation, true)
        later(durationMs) { finish() }
    }

    override fun doFinish() {
        getActor().dispose()
    }
}
