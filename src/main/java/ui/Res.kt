package ui

import yo.app.R

object Layouts {
    // The same toolbar-and-list screen as the forecast settings.
    val currentWeatherSettings = R.layout.activity_forecast_weather_settings
}

object Ids {
    val toolbar = R.id.toolbar
    val recyclerView = R.id.recycler_view
}
