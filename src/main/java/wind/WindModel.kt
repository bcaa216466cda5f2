package wind

import nativeland.LandscapeContext

/** The wind the landscape's plants and sounds follow, from the context's weather. */
class WindModel {
    private var source: LandscapeContext? = null
    private var playing = false
    var speed = 0f
        private set

    private val onWind: (Float?) -> Unit = { speed = if (playing) it ?: 0f else speed }

    fun attach(c: LandscapeContext) {
        source = c
        speed = c.weather.wind.value ?: 0f
        c.weather.wind.onChange.add(onWind)
    }

    /** Paused, the wind keeps its last speed. */
    fun setPlay(play: Boolean) {
        playing = play
        if (play) speed = source?.weather?.wind?.value ?: 0f
    }

    fun dispose() {
        source?.weather?.wind?.onChange?.remove(onWind)
        source = null
    }
}
