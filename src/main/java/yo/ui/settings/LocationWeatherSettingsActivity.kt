/*
 * Lists weather locations supplied by WeatherSettingsViewModel and passes item taps back to it.
 * The view model pushes the title, the item list and navigation requests. Each request opens a
 * location or station screen for a result, and any returned result is only reported back to the
 * view model. The view model is disposed before the base class handles destruction.
 */
package yo.ui.settings

import adapters.LocationListAdapter
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import base.BaseAsyncActivity
import base.SettingsIds
import base.SettingsLayouts
import formatting.LocationFormatter
import insets.InsetsHelper
import intents.SettingsIntents
import navigation.NavigationRequest
import res.ItemLayouts
import rs.lib.mp.ui.ListItem
import weathersettings.WeatherLocation
import weathersettings.WeatherSettingsViewModel
import yo.lib.mp.model.YoModel

class LocationWeatherSettingsActivity : BaseAsyncActivity(YoModel.buildAsyncAccess()) {
    private lateinit var viewModel: WeatherSettingsViewModel
    private lateinit var adapter: LocationListAdapter

    private val itemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
        onItemClicked(parent, view, position, id)
    }

    override fun doCreateActivity(savedInstanceState: Bundle?) {
        setContentView(SettingsLayouts.locationWeatherSettings)

        val toolbar = findViewById<Toolbar>(SettingsIds.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onNavigationClick(it) }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Observers and the navigation listener are attached before start(), so anything start()
        // emits already has a receiver.
        viewModel = ViewModelProvider(this).get(WeatherSettingsViewModel::class.java)
        viewModel.titleText().observe { applyTitle(it) }

        viewModel.items().observe { applyItems(it) }
        viewModel.setNavigationListener { handleResult(it) }
        viewModel.start()
        InsetsHelper.applyInsets(findViewById(android.R.id.content))
    }

    private fun getListView(): ListView {
        return findViewById(SettingsIds.listView)
    }

    private fun applyTitle(title: String) {
        setTitle(title)
    }

    private fun applyItems(items: List<*>) {
        populateList(items)
    }

    private fun handleResult(result: NavigationRequest) {
        handleNavigation(result)
    }

    private fun handleNavigation(request: NavigationRequest) {
        // Request code 1 opens the location screen and 2 the station screen, and any other code
        // throws. The same code is reused as the activity request code.
        val intent = when (request.requestCode) {
            1 -> SettingsIntents.createLocationIntent(request.params)
            2 -> SettingsIntents.createStationIntent(request.params)
            else -> throw IllegalArgumentException("Unexpected code " + request.requestCode)
        }
        startActivityForResult(intent, request.requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Returns before touching viewModel, and before the super call, whenever isActivityReady()
        // is false. Otherwise the request and result codes are ignored and the view model is only
        // told that a result arrived.
        if (!isActivityReady()) return
        viewModel.onResultReceived()
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun populateList(list: List<*>) {
        // A new adapter is built on every items emission and replaces the previous one on the list
        // view.
        adapter = LocationListAdapter(
            this,
            ItemLayouts.listItem,
            list.map { entry ->
                entry as WeatherLocation
                ListItem(entry.id.toString(), entry.name.toString()).apply {
                    // Entry id 0 shows the formatted current location when currentLocationInfo()
                    // is non-null. For example, id 0 with no location info, or any other id, falls
                    // back to stationInfo.
                    val description = if (entry.id == 0 && viewModel.currentLocationInfo() != null) {
                        LocationFormatter.format(checkNotNull(viewModel.currentLocationInfo()))
                    } else {
                        entry.stationInfo
                    }
                    setSummary(description)
                }
            }
        )
        getListView().adapter = adapter
        getListView().onItemClickListener = itemClickListener
    }

    private fun onNavigationClick(view: View?) {
        onBackPressed()
    }

    private fun onItemClicked(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        viewModel.onItemClick(position)
    }

    override fun doDestroyActivity() {
        viewModel.dispose()
        super.doDestroyActivity()
    }
}
