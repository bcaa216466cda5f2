package village.script

import stage.AnimationsScript
import stage.StageScript

/** An actor's own script: the work of its mode when one is set (a scene, a routine), then its steps. */
open class ActorScript : StageScript() {
    private var own: StageScript? = null

    protected fun setMode(vararg animations: String) {
        own = AnimationsScript(*animations)
    }

    protected fun setOwn(s: StageScript) {
        own = s
    }

    override fun doStart() {
        val s = own ?: return finish()
        s.start(getActor()) { finish() }
    }

    override fun doCancel() {
        own?.cancel()
    }
}
