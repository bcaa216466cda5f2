/*
 * Asks the weather server for up to LIMIT stations around the lat and lon extras, then fills the
 * layout's list view with "name (distance km)" rows. Tapping a row returns that station's id and
 * name and closes the screen. If the request fails, the list stays empty.
 */
package yo.weather.ui.mp.map

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import i18n.Localization
import rs.core.log
import weather.WeatherServerClient
import yo.app.R
import java.util.Locale

/**
 * The stations near the location given by the extras "lat" and "lon", nearest first, in the plainest
 * form of a map: a list. A pick returns RESULT_OK with "stationId" and "stationName".
 */
class StationsMapActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location_weather_settings)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { finish() }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = Localization.translate("Weather stations")
        // Missing extras default to 0.0.
        val lat = intent.getDoubleExtra("lat", 0.0)
        val lon = intent.getDoubleExtra("lon", 0.0)
        // Locale.US keeps a '.' decimal point in the query, and %f gives six decimals, so 55.75
        // becomes 55.750000.
        WeatherServerClient.get(String.format(Locale.US, "/stations?lat=%f&lon=%f&limit=%d", lat, lon, LIMIT)) { json, e ->
            if (isDestroyed) return@get
            if (json == null) {
                log("StationsMapActivity", "stations: $e")
                return@get
            }
            val list = json.getJSONArray("stations")
            // The rows and this list share one order, so a tapped position indexes the matching
            // station.
            val stations = List(list.length()) { list.getJSONObject(it) }
            val listView = findViewById<ListView>(R.id.list_view)
            listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
                stations.map { String.format(Locale.US, "%s (%.1f km)", it.getString("name"), it.getDouble("distanceKm")) })
            listView.setOnItemClickListener { _, _, i, _ ->
                setResult(Activity.RESULT_OK, Intent()
                    .putExtra("stationId", stations[i].getString("id"))
                    .putExtra("stationName", stations[i].getString("name")))
                finish()
            }
        }
    }

    companion object {
        const val LIMIT = 100
    }
}
