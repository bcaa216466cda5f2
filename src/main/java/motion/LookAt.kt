package motion

import stage.AnimationScript

/** The actor looks round, over and over for a while when looped. */
class LookAt : AnimationScript("look_at") {
    private var loop = false

    fun setLoop(b: Boolean) {
        loop = b
    }

    override fun doStart() {
        if (!loop) return super.doStart()
        getActor().playAnimation("look_at", true)
        later(LOOP_MS) { finish() }
    }

    companion object {
        const val LOOP_MS = 3000f
    }
}
