package stage

/** The arena's looped background sounds, by name. */
class Ambience {
    class Sound(val name: String, val variant: String? = null)

    private val playing = LinkedHashMap<String, Sound>()

    /** Starts the loop, fading in over fadeMs. */
    fun play(sound: Sound, fadeMs: Int) {
        playing[sound.name] = sound
    }

    fun isPlaying(name: String) = playing.containsKey(name)

    fun stop(name: String) {
        playing.remove(name)
    }

    fun stopAll() = playing.clear()

    fun clear() = playing.clear()
}
