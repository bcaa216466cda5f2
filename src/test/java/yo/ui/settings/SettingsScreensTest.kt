/*
 * Covers settings screens under Robolectric. AboutActivity loads an HTML page into a WebView with
 * a JavaScript bridge, waits for the model to load, and switches page text by locale.
 * CustomListPreference never keeps a summary. LocationWeatherSettingsActivity lists locations with
 * their weather source and opens a settings screen for each. tearDown runs finishSaves so saves
 * queued by a test don't land in the next.
 */
package yo.ui.settings

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import location.Location
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import weathersettings.WeatherSources
import yo.app.R
import rs.core.task.Task
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.weather.ui.mp.CurrentWeatherSettingsActivity
import yo.weather.ui.mp.ForecastWeatherSettingsActivity
import yo.weather.ui.mp.finishSaves
import yo.weather.ui.mp.useLocations
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    @After
    fun tearDown() = finishSaves()

    /**
     * Calls a public no-argument method by name through reflection, because the bridge is only
     * typed as Any here.
     */
    private fun call(bridge: Any, name: String) = bridge.javaClass.getMethod(name).apply { isAccessible = true }.invoke(bridge)

    @Test
    fun aboutShowsThePageWhoseBridgeAnswersAndSwitchesDebug() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.web_view)
        val page = shadowOf(webView).lastLoadDataWithBaseURL
        assertEquals("file:///android_asset/about/about.html", page.baseUrl)
        assertTrue(page.data.contains("javaApi.getBuildVersion()"))
        assertEquals("About", activity.title)
        // The latest dialog is the progress dialog: progress 60 keeps it showing, and 100
        // dismisses it.
        val progress = ShadowDialog.getLatestDialog()
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 60)
        assertTrue(progress.isShowing)
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 100)
        assertFalse(progress.isShowing)
        val bridge = shadowOf(webView).getJavascriptInterface("javaApi")
        assertEquals("1.0", call(bridge, "getBuildVersion"))
        // enableDebug must flip debug mode from whatever it was before and finish the activity;
        // the assertion is made after idling the main looper.
        val before = DebugOptions.isDebugMode
        call(bridge, "enableDebug")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(!before, DebugOptions.isDebugMode)
        assertTrue(activity.isFinishing)
    }

    /** A load part that ends when the test says so. */
    private class SlowPart : Task() {
        /**
         * Being async, the part keeps the load task open until end() calls done().
         */
        override fun isAsync() = true
        fun end() = done()
    }

    @Test
    fun aboutOpensOnlyAfterTheModelLoads() {
        val part = SlowPart()
        YoModel.loadTask = YoModel.LoadTask().apply { add(part) }
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // While the slow part is open, the activity has no WebView yet; ending the part makes the
        // page load without any further idling.
        assertNull(activity.findViewById<WebView>(R.id.web_view))
        part.end()
        assertNotNull(shadowOf(activity.findViewById<WebView>(R.id.web_view)).lastLoadDataWithBaseURL)
    }

    @Test
    fun aboutInRussianShowsTheShortPage() {
        val saved = Locale.getDefault()
        // The default locale is JVM-wide, so the finally block restores it. The Russian page has a
        // Russian heading and the same base URL.
        Locale.setDefault(Locale("ru"))
        try {
            val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
            val page = shadowOf(activity.findViewById<WebView>(R.id.web_view)).lastLoadDataWithBaseURL
            assertTrue(page.data.contains("О программе"))
            assertEquals("file:///android_asset/about/about.html", page.baseUrl)
        } finally {
            Locale.setDefault(saved)
        }
    }

    @Test
    fun customListPreferenceShowsNoSummary() {
        val context = RuntimeEnvironment.getApplication()
        val plain = CustomListPreference(context).apply {
            entries = arrayOf("One", "Two")
            entryValues = arrayOf("1", "2")
            value = "2"
        }
        // The summary is null both when built in code with a value chosen and when inflated from
        // attributes after a summary is assigned.
        assertNull(plain.summary)
        val inflated = CustomListPreference(context, Robolectric.buildAttributeSet().build())
        inflated.summary = "Two"
        assertNull(inflated.summary)
    }

    @Test
    fun locationListShowsLocationsAndOpensTheirSettings() {
        useLocations(Location("gn:1", "Alpha", 50.0, 10.0), Location("gn:2", "Beta", -33.9, 151.2))
        // gn:2's current source is set to "global"; gn:1 has none, so its second line shows its
        // coordinates to two decimals.
        WeatherSources.set("gn:2", "current", "global")
        val activity = Robolectric.buildActivity(LocationWeatherSettingsActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.list_view)
        fun line(row: Int, id: Int) = list.adapter.getView(row, null, list).findViewById<TextView>(id).text.toString()
        assertEquals(2, list.adapter.count)
        assertEquals("Alpha", line(0, android.R.id.text1))
        assertEquals("50.00°, 10.00°", line(0, android.R.id.text2))
        assertEquals("Beta", line(1, android.R.id.text1))
        assertEquals("Global model", line(1, android.R.id.text2))
        // Clicking gn:2's row starts CurrentWeatherSettingsActivity for result with request code
        // 2; gn:1's row below starts ForecastWeatherSettingsActivity with request code 1.
        shadowOf(list).performItemClick(1)
        val station = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CurrentWeatherSettingsActivity::class.java.name, station.intent.component!!.className)
        assertEquals("gn:2", station.intent.getStringExtra("locationId"))
        assertEquals(2, station.requestCode)
        // The settings screen chose a station; coming back, even cancelled, refreshes the row.
        WeatherSources.set("gn:2", "current", "station:x")
        WeatherSources.set("gn:2", "currentName", "Beta Airport")
        // Even a cancelled result makes the row show the new currentName.
        shadowOf(activity).receiveResult(station.intent, Activity.RESULT_CANCELED, Intent())
        assertEquals("Beta Airport", line(1, android.R.id.text2))
        shadowOf(list).performItemClick(0)
        val forecast = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ForecastWeatherSettingsActivity::class.java.name, forecast.intent.component!!.className)
        assertEquals("gn:1", forecast.intent.getStringExtra("locationId"))
        assertEquals(1, forecast.requestCode)
    }
}
