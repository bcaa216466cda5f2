package intents

import android.content.Intent
import runtime.AppContextHolder
import screen.ScreenResult
import util.BundleConverter
import util.BundleReader
import yo.weather.ui.mp.CurrentWeatherSettingsActivity
import yo.weather.ui.mp.ForecastWeatherSettingsActivity

object ResultExtras {
    fun read(result: ScreenResult, data: Intent?) {
        result.extras = data?.extras?.let { BundleReader.toMap(it) } ?: emptyMap()
    }
}

/** The location weather list opens the forecast (code 1) and current weather (code 2) settings of a location. */
object SettingsIntents {
    fun createLocationIntent(params: Map<String, Any?>): Intent =
        create(ForecastWeatherSettingsActivity::class.java, params)

    fun createStationIntent(params: Map<String, Any?>): Intent =
        create(CurrentWeatherSettingsActivity::class.java, params)

    private fun create(cls: Class<*>, params: Map<String, Any?>): Intent {
        val intent = Intent(AppContextHolder.appContext(), cls)
        BundleConverter.toBundle(params)?.let { intent.putExtras(it) }
        return intent
    }
}
