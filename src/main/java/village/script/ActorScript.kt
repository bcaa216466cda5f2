package village.script

import stage.AnimationsScript
import stage.StageScript

/**
 * An actor's own script: the work of its mode when one is set (a scene, a ride), then its steps.
 * With neither, the actor's usual behaviour (its routine) runs when one was given.
 */
open class ActorScript : StageScript() {
    private var own: StageScript? = null
    private var usual: StageScript? = null

    protected fun setMode(vararg animations: String) {
        own = AnimationsScript(*animations)
    }

    protected fun setOwn(s: StageScript) {
        own = s
    }

    protected fun setUsual(s: StageScript?) {
        usual = s
    }

    fun addScript(s: StageScript) = add(s)

    /** Only its usual behaviour would run: no mode, no steps. */
    fun isIdle() = own == null && !hasSteps()

    override fun doStart() {
        val s = own ?: usual?.takeIf { !hasSteps() } ?: return finish()
        s.start(getActor()) { finish() }
    }

    override fun doCancel() {
        own?.cancel()
        usual?.cancel()
    }
}
