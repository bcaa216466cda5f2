/*
 * Opens the weather report dialog in a test activity against a local weather server. The tests
 * check day or night icons from the first location's sun position, the stored weather choice
 * restored or toggled by tapping a row, the keep-weather interval saved as soon as it is picked,
 * and the report the send button posts for a saved location or for a GPS fix. Each test points the
 * client at the server and clears the stored choice first, and waits for pending saves before
 * stopping the server.
 */
package app.weather.report

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.Core
import location.Location
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import reportweather.ReportWeatherSettings
import weather.WeatherServerClient
import weatherserver.WeatherServer
import yo.app.R
import yo.lib.mp.model.options.UserWeatherOptions
import yo.weather.ui.mp.finishSaves
import yo.weather.ui.mp.row
import yo.weather.ui.mp.useLocations
import yo.weather.ui.mp.waitFor

@RunWith(RobolectricTestRunner::class)
class ReportWeatherDialogFragmentTest {
    private val server = WeatherServer()
    // Where the sun stands overhead now (to a few degrees), and the other side of the earth.
    private val sunLon = -((System.currentTimeMillis() % 86_400_000L) / 3_600_000.0 - 12.0) * 15.0
    private val day = Location("gn:day", "Noon Town", 0.0, sunLon, 120.0)
    /**
     * Shifts by 180 in the direction that keeps the result within -180..180: a sun longitude of
     * -90 puts night at 90.
     */
    private val night = Location("gn:night", "Midnight Town", 0.0, if (sunLon > 0) sunLon - 180 else sunLon + 180, 30.0)

    @Before
    fun setUp() {
        WeatherServerClient.url = server.start().url
        ReportWeatherSettings.store.clear()
        // A 15-minute interval, the keepMs the first sent report is expected to carry.
        UserWeatherOptions.keepWeatherMs = 900_000L
    }

    @After
    fun tearDown() {
        finishSaves()
        server.stop()
    }

    private fun open(): View {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = ReportWeatherDialogFragment()
        fragment.show(activity.supportFragmentManager, "report")
        // Idling the main looper runs the fragment transaction, so the dialog and its window exist
        // when read.
        shadowOf(Looper.getMainLooper()).idle()
        return fragment.dialog!!.window!!.decorView
    }

    private fun item(root: View, position: Int) = row(root.findViewById<RecyclerView>(R.id.recycler_view), position)

    /**
     * Identifies a row's icon by the drawable resource it was created from, read through its
     * Robolectric shadow.
     */
    private fun icon(root: View, position: Int) = shadowOf(item(root, position).findViewById<ImageView>(R.id.icon).drawable).createdFromResId

    @Test
    fun opensWithNightIconsAfterSunsetAndTheStoredChoice() {
        // The first location given decides the icons: with the night one first, row 3 shows the
        // night variant.
        useLocations(night, day)
        ReportWeatherSettings.store.setWeather("snow")
        ReportWeatherSettings.store.setDurationMs(60_000L)
        ReportWeatherSettings.store.save()
        val root = open()
        assertEquals(R.drawable.weather_clear_night, icon(root, 3))
        // A stored weather choice enables the send button and names the weather as soon as the
        // dialog opens.
        assertTrue(root.findViewById<Button>(R.id.button).isEnabled)
        assertEquals("Snow", root.findViewById<TextView>(R.id.weather_description).text)
        useLocations(day, night)
        ReportWeatherSettings.store.clear()
        val dayRoot = open()
        assertEquals(R.drawable.weather_clear, icon(dayRoot, 3))
        // With the stored choice cleared, nothing is selected and the button stays disabled.
        assertFalse(dayRoot.findViewById<Button>(R.id.button).isEnabled)
    }

    @Test
    fun tapSelectsAndSavesTapAgainClears() {
        useLocations(day)
        val root = open()
        item(root, 0).performClick()
        assertTrue(root.findViewById<Button>(R.id.button).isEnabled)
        // The tap is saved at once, with a duration not yet over.
        assertEquals("rain", ReportWeatherSettings.store.weatherId)
        assertFalse(ReportWeatherSettings.store.isExpired())
        // Tapping the selected row again clears the choice from both the button and the store.
        item(root, 0).performClick()
        assertFalse(root.findViewById<Button>(R.id.button).isEnabled)
        assertNull(ReportWeatherSettings.store.weatherId)
    }

    @Test
    fun intervalIsSavedAtOnce() {
        useLocations(day)
        val root = open()
        root.findViewById<View>(R.id.keep_weather_section).performClick()
        // Item 2 of the interval dialog is expected to be one hour, 3_600_000 ms, shown as "1 h".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).clickOnItem(2)
        assertEquals(3_600_000L, UserWeatherOptions.keepWeatherMs)
        assertEquals("1 h", root.findViewById<TextView>(R.id.keep_weather_interval).text)
    }

    @Test
    fun sendReportsSelectedLocationOrGeolocationToTheServer() {
        useLocations(night, day)
        val root = open()
        item(root, 1).performClick()
        root.findViewById<Button>(R.id.button).performClick()
        // The report arrives asynchronously, so the test polls until the server holds it.
        waitFor { server.reports.size == 1 }
        val report = server.reports[0]
        assertEquals("overcast", report.getString("weatherId"))
        assertEquals(900_000L, report.getLong("keepMs"))
        assertEquals(night.longitude, report.getDouble("longitude"), 1e-9)
        assertEquals(30.0, report.getDouble("altitude"), 1e-9)
        assertEquals("gn:night", report.getString("locationId"))
        // A report for a saved location carries its id, longitude and altitude but no accuracy.
        assertFalse(report.has("accuracy"))

        Core.settings.setValue("geoLocationEnabled", true)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val service = app.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
        // A GPS fix with a known position and 12 m accuracy, which the reopened dialog picks up
        // once geolocation is enabled and permitted.
        shadowOf(service).simulateLocation(android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply {
            latitude = 48.5; longitude = 2.25; altitude = 35.0; accuracy = 12f
        })
        val geoRoot = open()
        item(geoRoot, 4).performClick()
        geoRoot.findViewById<Button>(R.id.button).performClick()
        waitFor { server.reports.size == 2 }
        val geo = server.reports[1]
        assertEquals("thunderstorm", geo.getString("weatherId"))
        assertEquals(48.5, geo.getDouble("latitude"), 1e-9)
        assertEquals(12.0, geo.getDouble("accuracy"), 1e-9)
        // A geolocated report takes latitude and accuracy from the fix and leaves out the location
        // id.
        assertFalse(geo.has("locationId"))
        // Clears the setting again so it does not carry into other tests.
        Core.settings.setValue("geoLocationEnabled", null)
    }
}
