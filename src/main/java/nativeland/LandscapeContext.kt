package nativeland

import rs.core.event.DeltaEvent
import rs.core.event.ValueSignal
import resource.ResourceLoadTask
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta

/** A value of the context that tells its listeners when it changes. */
class ContextValue<T>(initial: T) {
    val onChange = ValueSignal<T>()

    var value: T = initial
        set(v) {
            if (v == field) return
            field = v
            onChange.fire(v)
        }
}

/** The landscape's weather: rain 0..1 (null when unknown), wind speed in m/s. */
class ContextWeather {
    val rain = ContextValue<Float?>(null)
    val wind = ContextValue<Float?>(null)
}

class ContextDay(private var seasonId: String) {
    fun getSeasonId() = seasonId

    internal fun setSeasonId(id: String) {
        seasonId = id
    }
}

/** The landscape's location and the weather of the moment, as the landscape sees them. */
class LandscapeModel(private val context: LandscapeContext) {
    class Location(private var name: String) {
        fun getName() = name
    }

    class Precipitation(private val context: LandscapeContext) {
        fun isRain() = (context.weather.rain.value ?: 0f) > 0f
    }

    class Current(context: LandscapeContext) {
        val precipitation = Precipitation(context)
    }

    /** Fires on every weather change of the context. */
    class Weather(context: LandscapeContext) {
        val current = Current(context)
        val onChange = ValueSignal<Any?>()
    }

    class MomentModel(private val weather: Weather) {
        fun getWeather() = weather
    }

    val location = Location("Village")
    val seasonInfo: ContextDay get() = context.getDay()
    private val moment = MomentModel(Weather(context))

    fun getMomentModel() = moment
}

/**
 * What a landscape shows: season, weather, camera and flags. Changes are set through update, which
 * fires landscapeContextChange with a delta of what changed.
 */
class LandscapeContext {
    val weather = ContextWeather()
    val ignoreActors = ContextValue(false)
    val landscapeContextChange = ValueSignal<DeltaEvent?>()
    private val day = ContextDay("summer")
    val model = LandscapeModel(this)
    var uiLoadTask: ResourceLoadTask? = null

    init {
        weather.rain.onChange.add {
            model.getMomentModel().getWeather().onChange.fire(it)
            landscapeContextChange.fire(DeltaEvent("change", LandscapeContextDelta().apply { weather = true }))
        }
    }

    fun getDay() = day

    /** Sets the season and tells the listeners. */
    fun setSeasonId(id: String) {
        if (id == day.getSeasonId()) return
        day.setSeasonId(id)
        landscapeContextChange.fire(DeltaEvent("change", LandscapeContextDelta().apply { season = true }))
    }

    /** A season that is not one of the four is an error in the landscape's content. */
    fun checkContent() {
        check(day.getSeasonId() in SEASONS) { "unknown season ${day.getSeasonId()}" }
    }

    companion object {
        val SEASONS = listOf("winter", "spring", "summer", "autumn")
    }
}
