package weathersettings

import app.Core

/** A weather source the app can ask; a regional one covers only its latitude and longitude ranges. */
class WeatherProvider(val id: String, val name: String, private val bounds: DoubleArray? = null) {
    fun covers(lat: Double, lon: Double): Boolean =
        bounds == null || (lat in bounds[0]..bounds[1] && lon in bounds[2]..bounds[3])
}

object WeatherProviders {
    /** The id "" lets the app choose. */
    val all = listOf(
        WeatherProvider("", "Automatic"),
        WeatherProvider("global", "Global model"),
        WeatherProvider("europe", "European model", doubleArrayOf(34.0, 72.0, -25.0, 45.0))
    )

    fun find(id: String?) = all.find { it.id == (id ?: "") }
}

/**
 * The chosen sources of each location, kept in the app's settings: "forecast" holds a provider id,
 * "current" a provider id or "station:<id>", with its display name under "currentName".
 */
object WeatherSources {
    const val STATION_PREFIX = "station:"

    fun get(locationId: String, kind: String): String? = Core.settings.getValue("weather.$kind.$locationId") as String?

    fun set(locationId: String, kind: String, value: String?) = Core.settings.setValue("weather.$kind.$locationId", value)

    /** What the location list tells of the current weather source. */
    fun currentInfo(locationId: String): String {
        val chosen = get(locationId, "current")
        return if (chosen != null && chosen.startsWith(STATION_PREFIX)) {
            get(locationId, "currentName") ?: chosen.removePrefix(STATION_PREFIX)
        } else {
            WeatherProviders.find(chosen)?.name ?: "Automatic"
        }
    }
}
