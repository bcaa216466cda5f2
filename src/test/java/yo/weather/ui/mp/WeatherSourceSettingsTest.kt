/*
 * Robolectric tests of the current-weather and forecast source settings screens, against a local
 * WeatherServer holding stations. setUp registers two locations and three stations near the first,
 * points WeatherServerClient.url at the server and clears purchases. The tests find rows in the
 * ProviderItemAdapter items by title or position and click them. They read each saved choice back
 * with WeatherSources.get(locationId, "current" or "forecast"). YoModel.billingModel.purchases
 * works as the licence switch: only with "unlimited" can a station be chosen.
 */
package yo.weather.ui.mp

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import settings.CurrentWeatherSettingsViewModel
import settings.ItemType
import settings.StationItem
import ui.ProviderItemAdapter
import weather.WeatherServerClient
import weathersettings.WeatherSources
import weatherserver.WeatherServer
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.weather.ui.mp.map.StationsMapActivity

@RunWith(RobolectricTestRunner::class)
class WeatherSourceSettingsTest {
    private val server = WeatherServer()

    @Before
    fun setUp() {
        // Alpha's coordinates set the station distances used below: near is about 1.3 km away, far
        // 0.3° north (about 33 km, the figure in the dialog) and away 5° north (about 556 km).
        useLocations(Location("gn:1", "Alpha", 50.0, 10.0), Location("gn:2", "Beta", -33.9, 151.2))
        server.addStation("near", "Near Farm", 50.01, 10.01)
        server.addStation("far", "Far Hill", 50.3, 10.0)
        server.addStation("away", "Other Country", 55.0, 10.0)
        WeatherServerClient.url = server.start().url
        // Purchases are global, so each test starts without the licence; tearDown clears them
        // again because several tests grant "unlimited".
        YoModel.billingModel.purchases = emptyList()
    }

    @After
    fun tearDown() {
        YoModel.billingModel.purchases = emptyList()
        finishSaves()
        server.stop()
    }

    private fun current(locationId: String = "gn:1") = Robolectric.buildActivity(CurrentWeatherSettingsActivity::class.java,
        Intent().putExtra("locationId", locationId)).setup().get()

    /**
     * The cast assumes the recycler_view adapter is a ProviderItemAdapter.
     */
    private fun adapter(a: Activity) = a.findViewById<RecyclerView>(R.id.recycler_view).adapter as ProviderItemAdapter

    private fun rowOf(a: Activity, title: String): android.view.View {
        // Takes the first item with that title and hands its position to row.
        val i = adapter(a).items.indexOfFirst { it.title == title }
        return row(a.findViewById(R.id.recycler_view), i)
    }

    private fun stationsLoaded(a: Activity) = adapter(a).items.any { it is StationItem }

    @Test
    fun currentWeatherListsProvidersThenStationsPageByPage() {
        // These 22 stations lie at most 21 × 0.002° ≈ 4.7 km north of Alpha, so with near and far
        // there are 24 stations within reach, and away stays out.
        for (i in 0 until 22) server.addStation("s$i", "Station $i", 50.0 + i * 0.002, 10.0)
        // The counts seen at each change: a laid-out last row may ask for the next page at once. The
        // server answers (under its lock) only once the observer is in place.
        val counts = mutableListOf<Int>()
        val activity: Activity
        synchronized(server) {
            activity = current()
            adapter(activity).registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                // Records how many StationItems the adapter holds at each notify, so the size of
                // the first page can be checked afterwards.
                override fun onChanged() { counts.add(adapter(activity).items.count { it is StationItem }) }
            })
        }
        assertEquals("Current weather: Alpha", activity.title)
        waitFor { stationsLoaded(activity) }
        val items = adapter(activity).items
        // The list opens with the providers header, the three providers and the stations header,
        // in that order.
        assertEquals(listOf("Weather providers", "Automatic", "Global model", "European model", "Weather stations nearby"),
            items.take(5).map { it.title })
        // The first non-zero count is 20, so the first page arrives as one change of 20 stations
        // rather than one at a time.
        assertEquals(20, counts.first { it > 0 })
        assertEquals("Find a station on the map", items.last().title)
        // Binding the last row asks for the next page: the two left within 100 km.
        row(activity.findViewById(R.id.recycler_view), items.size - 1)
        // 24 is the 22 added stations plus near and far.
        waitFor { adapter(activity).items.count { it is StationItem } == 24 }
        assertFalse(adapter(activity).items.any { it.id == "away" })
    }

    @Test
    fun stationErrorShowsRetryThatLoadsAgain() {
        // A server that has gone away.
        WeatherServerClient.url = WeatherServer().start().apply { stop() }.url
        val activity = current()
        // After a failed load, the last item is an error row that holds the Retry button.
        waitFor { adapter(activity).items.last().type == ItemType.TYPE_ERROR }
        val retry = rowOf(activity, "Retry").findViewById<Button>(R.id.button)
        assertEquals("Retry", retry.text)
        // The client is pointed back at the live server before the tap, so the retried load
        // succeeds.
        WeatherServerClient.url = server.url
        retry.performClick()
        waitFor { stationsLoaded(activity) }
        // Only near and far are listed; away is left out.
        assertEquals(listOf("near", "far"), adapter(activity).items.filterIsInstance<StationItem>().map { it.id })
        // A load that fails again keeps the stations listed, and a tap on one still chooses it.
        server.stop()
        // Calls retry on the activity's view model after the server stops, so this load fails and
        // the error row comes back while the stations stay.
        ViewModelProvider(activity as CurrentWeatherSettingsActivity).get(CurrentWeatherSettingsViewModel::class.java).retry()
        waitFor { adapter(activity).items.last().type == ItemType.TYPE_ERROR }
        // The licence is granted only now, so this tap is allowed to choose the station.
        YoModel.billingModel.purchases = listOf("unlimited")
        rowOf(activity, "Near Farm").performClick()
        // A station choice is stored as "station:" followed by its id.
        assertEquals("station:near", WeatherSources.get("gn:1", "current"))
    }

    @Test
    fun choosingProviderOrStationSavesItWithLicenceAndConfirmation() {
        val activity = current()
        waitFor { stationsLoaded(activity) }
        // Choosing a provider needs no licence.
        rowOf(activity, "Global model").performClick()
        assertEquals("global", WeatherSources.get("gn:1", "current"))
        // Without the unlimited licence a station asks for the upgrade; the stand-in billing sells nothing.
        rowOf(activity, "Near Farm").performClick()
        assertEquals("global", WeatherSources.get("gn:1", "current"))
        // The refused tap left the licence unchanged.
        assertFalse(YoModel.licenseManager.isUnlimited)
        YoModel.billingModel.purchases = listOf("unlimited")
        rowOf(activity, "Near Farm").performClick()
        assertEquals("station:near", WeatherSources.get("gn:1", "current"))
        assertTrue(adapter(activity).items.first { it.id == "near" }.isSelected)
        // far is about 33 km away and gets a confirmation dialog, while near (about 1.3 km) was
        // saved at once.
        rowOf(activity, "Far Hill").performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("The station is 33 km away. Use it?", shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the work the positive button posted, before the saved source
        // is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("station:far", WeatherSources.get("gn:1", "current"))
        // currentInfo returns the chosen station's name.
        assertEquals("Far Hill", WeatherSources.currentInfo("gn:1"))
    }

    @Test
    fun mapOpensStationsAndItsChoiceComesBack() {
        YoModel.billingModel.purchases = listOf("unlimited")
        val activity = current()
        waitFor { stationsLoaded(activity) }
        rowOf(activity, "Find a station on the map").performClick()
        // The map is started for a result; its intent is kept so it can be passed back in
        // receiveResult below.
        val intent = shadowOf(activity).nextStartedActivityForResult
        assertEquals(StationsMapActivity::class.java.name, intent.intent.component!!.className)
        // The map is centred on Alpha's latitude, 50.0.
        assertEquals(50.0, intent.intent.getDoubleExtra("lat", 0.0), 0.0)
        val map = Robolectric.buildActivity(StationsMapActivity::class.java, intent.intent).setup().get()
        val list = map.findViewById<ListView>(R.id.list_view)
        waitFor { list.adapter != null }
        assertEquals(2, list.adapter.count)
        // Position 1 is the station that comes back as "far" in the saved source below.
        shadowOf(list).performItemClick(1)
        assertEquals(Activity.RESULT_OK, shadowOf(map).resultCode)
        // Hands the map's result intent to the settings activity as if the map had closed; the
        // activity saves the station and finishes.
        shadowOf(activity).receiveResult(intent.intent, Activity.RESULT_OK, shadowOf(map).resultIntent)
        assertEquals("station:far", WeatherSources.get("gn:1", "current"))
        assertTrue(activity.isFinishing)
    }

    private fun forecast(locationId: String) = Robolectric.buildActivity(ForecastWeatherSettingsActivity::class.java,
        Intent().putExtra("locationId", locationId)).setup().get()

    /**
     * Uses the raw adapter position; position 2 is the European model row, as the next test
     * checks.
     */
    private fun forecastRow(a: Activity, position: Int) = row(a.findViewById(R.id.recycler_view), position)

    @Test
    fun forecastChoiceSavesAndCloses() {
        val activity = forecast("gn:1")
        assertEquals("Weather forecast: Alpha", activity.title)
        assertEquals("European model", forecastRow(activity, 2).findViewById<TextView>(R.id.title).text)
        forecastRow(activity, 2).performClick()
        // For Alpha no dialog appears and the choice saves at once, unlike Beta in the next test.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("europe", WeatherSources.get("gn:1", "forecast"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun forecastProviderOutsideItsAreaAsksFirst() {
        val activity = forecast("gn:2")
        forecastRow(activity, 2).performClick()
        val no = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("European model may not cover this location. Use it?", shadowOf(no).message)
        // Declining leaves no forecast source saved and keeps the screen open.
        no.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(WeatherSources.get("gn:2", "forecast"))
        assertFalse(activity.isFinishing)
        // A second tap shows a new dialog; accepting it saves "europe" and closes the screen.
        forecastRow(activity, 2).performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("europe", WeatherSources.get("gn:2", "forecast"))
        assertTrue(activity.isFinishing)
    }
}
