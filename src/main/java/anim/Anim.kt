package anim

typealias Action = action.Action
typealias NamedAnimation = action.NamedAnimation

/** An animation with its sound, played as it starts. */
class LoopAnimation(name: String) : NamedAnimation(name) {
    private var sound: String? = null

    fun setSound(path: String) {
        sound = path
    }

    override fun onStart() {
        sound?.let { script().getSoundPlayer().play(it) }
        super.onStart()
    }
}
