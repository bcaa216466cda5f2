/*
 * Resource ids for the location and weather settings screen's layout and views.
 */
package base

import yo.app.R

object SettingsLayouts {
    val locationWeatherSettings = R.layout.activity_location_weather_settings
}

object SettingsIds {
    val toolbar = R.id.toolbar
    val listView = R.id.list_view
}
