/*
 * Keeps one report-weather store, loaded from settings when the object is first used, and a signal
 * fired as each save starts. The store holds a weather id, a lifetime and the time it was saved.
 * clear and save write all three values through the settings' deferred save task.
 */
package reportweather

import app.Core
import rs.core.event.ValueSignal
import rs.core.task.TaskEvent

/** The user's weather report, kept as the app's weather cache until it expires. */
object ReportWeatherSettings {
    val store = ReportWeatherStore().also { it.load() }

    /** Fires when a save of the cache starts; the event's task is the save. */
    val cacheChangeSignal = ValueSignal<TaskEvent>()

    fun get() = this
}

class ReportWeatherStore {
    var weatherId: String? = null
        private set
    private var durationMs = 0L
    private var savedMs = 0L

    fun setWeather(id: String) {
        weatherId = id
    }

    fun setDurationMs(ms: Long) {
        durationMs = ms
    }

    /**
     * For example, saved at 1,000 ms with a 600,000 ms duration, it expires at 601,000. With
     * nothing stored both are 0, so it counts as expired at once.
     */
    fun isExpired(): Boolean = System.currentTimeMillis() >= savedMs + durationMs

    fun copyFrom(o: ReportWeatherStore) {
        weatherId = o.weatherId
        durationMs = o.durationMs
        savedMs = o.savedMs
    }

    fun clear() {
        weatherId = null
        durationMs = 0L
        save()
    }

    internal fun load() {
        val settings = Core.settings
        weatherId = settings.getValue("reportWeather.weatherId") as String?
        durationMs = settings.getValue("reportWeather.durationMs") as Long? ?: 0L
        savedMs = settings.getValue("reportWeather.savedMs") as Long? ?: 0L
    }

    fun save() {
        // The time is stamped before writing, so expiry counts from this save.
        savedMs = System.currentTimeMillis()
        Core.settings.save(mapOf(
            "reportWeather.weatherId" to weatherId,
            "reportWeather.durationMs" to durationMs,
            "reportWeather.savedMs" to savedMs
        ), ReportWeatherSettings.cacheChangeSignal)
    }
}
