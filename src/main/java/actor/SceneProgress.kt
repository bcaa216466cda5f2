package actor

import action.Action

class SceneProgress {
    /** Records the scene's step, so that a resumed scene skips what was done. */
    class SetStep(private val step: Int) : Action() {
        override fun onStart() {
            script().setStep(step)
            finish()
        }
    }
}
