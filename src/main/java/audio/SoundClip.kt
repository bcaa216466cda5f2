// Stand-in for sound output: clips and the player keep what was asked of them and play nothing.
package audio

/** A sound file of the landscape, prepared before it plays. */
class SoundClip(val path: String) {
    var isPrepared = false
        private set
    var isDisposed = false
        private set

    fun prepare() {
        isPrepared = true
    }

    fun preload() = prepare()

    fun dispose() {
        isDisposed = true
    }
}

class SoundManager {
    fun createSound(path: String) = SoundClip(path)
}

/** The landscape's music: the one named last plays (none when null). */
class MusicPlayer {
    var music: String? = null
        private set

    fun setMusic(name: String?) {
        music = name
    }
}

/** Records each sound asked for, in order. */
class SoundPlayer {
    val played = ArrayList<String>()

    fun play(name: String, volume: Float = 1f) {
        played.add(name)
    }

    fun play(clip: SoundClip, volume: Float = 1f) = play(clip.path, volume)

    fun playFile(path: String) = play(path)
}
