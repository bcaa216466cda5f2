package icons

import yo.app.R

object WeatherIcons {
    val thunderstorm = R.drawable.weather_thunderstorm

    /** The sun and moon tell day and night apart; the other weathers look the same at night. */
    fun get(id: String, night: Boolean): Int = when (id) {
        "clear" -> if (night) R.drawable.weather_clear_night else R.drawable.weather_clear
        "partlyCloudy" -> if (night) R.drawable.weather_partly_cloudy_night else R.drawable.weather_partly_cloudy
        "rain" -> R.drawable.weather_rain
        "snow" -> R.drawable.weather_snow
        "snowAndRain" -> R.drawable.weather_snow_and_rain
        else -> R.drawable.weather_overcast
    }
}
