/*
 * Keeps the set of playing sound names in step with the wind: "wind" is in it only after start,
 * while play is on and the wind speed is above zero. Changing play, starting and each wind change
 * recompute it.
 */
package sound

import nativeland.LandscapeContext
import wind.WindModel

/** The landscape's own sounds: the wind loop while the wind blows, only while playing. */
class SoundController(private val context: LandscapeContext, private val wind: WindModel) {
    private var play = false
    private var started = false
    val playing = LinkedHashSet<String>()

    /**
     * A single field, so dispose removes the same listener that start added.
     */
    private val onWind: (Float?) -> Unit = { update() }

    fun setPlay(b: Boolean) {
        play = b
        update()
    }

    fun start() {
        started = true
        context.weather.wind.onChange.add(onWind)
        update()
    }

    private fun update() {
        if (started && play && wind.speed > 0f) playing.add("wind") else playing.remove("wind")
    }

    fun dispose() {
        context.weather.wind.onChange.remove(onWind)
        playing.clear()
    }
}
