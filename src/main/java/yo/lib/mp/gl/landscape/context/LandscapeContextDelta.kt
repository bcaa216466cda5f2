/*
 * Records which parts of a landscape context changed, so listeners can check individual flags.
 */
package yo.lib.mp.gl.landscape.context

import rs.core.event.DeltaEvent

/** What changed in a landscape context; all means everything did. */
class LandscapeContextDelta : DeltaEvent.Delta {
    var all = false
    var season = false
    var camera = false
    var apartment = false
    var weather = false
    var time = false
    var day = false
    var wind = false

    /**
     * Setting all makes every flag read true, including unknown ones. Otherwise an unknown flag
     * reads false.
     */
    override fun has(flag: String): Boolean = all || when (flag) {
        DeltaEvent.SEASON -> season
        DeltaEvent.CAMERA -> camera
        DeltaEvent.APARTMENT -> apartment
        DeltaEvent.WEATHER -> weather
        DeltaEvent.TIME -> time
        DeltaEvent.DAY -> day
        DeltaEvent.WIND -> wind
        else -> false
    }
}
