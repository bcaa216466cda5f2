/*
 * Drives the screen that picks the current weather source for one location. start resolves the
 * location, lists the providers covering it, marks the stored choice and requests the first page
 * of nearby stations; later pages follow as the list scrolls. A choice made from a row, the
 * details dialog, the distance confirmation or the map screen ends in save, which writes
 * WeatherSources and re-marks the rows. The screen hears of changes only through the callbacks it
 * registers, so it sets them before start.
 */
package settings

import androidx.lifecycle.ViewModel
import core.Params
import i18n.Localization
import location.Location
import org.json.JSONObject
import rs.core.event.ValueSignal
import rs.core.log
import screen.DialogRequest
import screen.LoadState
import screen.ScreenRequest
import screen.ScreenResult
import weather.WeatherServerClient
import weathersettings.WeatherProviders
import weathersettings.WeatherSources
import weathersettings.WeatherSources.STATION_PREFIX
import yo.lib.mp.model.YoModel
import java.util.Locale

/**
 * The current weather source of one location: a provider, or (with the unlimited licence) a weather
 * station near it, from the weather server a page at a time.
 */
class CurrentWeatherSettingsViewModel : ViewModel() {
    private val titleSignal = ValueSignal<String>()
    /**
     * All callbacks are optional and called with ?.invoke, so an event raised before the screen
     * registers its setter is dropped.
     */
    private var onItemChange: ((Item) -> Unit)? = null
    private var onDialogRequest: ((DialogRequest) -> Unit)? = null
    private var onConfirmRequest: ((String) -> Unit)? = null
    private var onOpenUrl: ((String) -> Unit)? = null
    private var onScreenRequest: ((ScreenRequest) -> Unit)? = null
    private var onScrollRequest: ((Item) -> Unit)? = null
    private var onUpgradeRequest: (() -> Unit)? = null
    private var onMessageRequest: ((DialogRequest) -> Unit)? = null
    private var onFinish: (() -> Unit)? = null
    private var onListChange: (() -> Unit)? = null

    /**
     * Set in start; save, loadStations and onHeaderClick read it, so they need start to have run
     * first.
     */
    private lateinit var location: Location
    private val providerHeader = HeaderItem(Localization.translate("Weather providers"))
    private val stationHeader = HeaderItem(Localization.translate("Weather stations nearby"))
    private val footer = HeaderItem(Localization.translate("Find a station on the map"))
    private val providerItems = mutableListOf<Item>()
    /**
     * Grows a page at a time; its size is the offset of the next request.
     */
    private val stationItems = mutableListOf<StationItem>()
    /**
     * PROGRESS while a request is out, then SUCCESS or ERROR; onScrollEnd pages in neither
     * PROGRESS nor ERROR, so after an error only retry loads again.
     */
    private var loadState = LoadState.IDLE
    /**
     * The count the last reply reported; stationItems.size below it means more pages remain.
     */
    private var total = 0
    /**
     * The distant station waiting for onConfirmYes or onConfirmNo.
     */
    private var pendingStation: StationItem? = null
    /**
     * Set by onCleared so that a server reply arriving afterwards changes nothing.
     */
    private var cleared = false

    fun titleSignal() = titleSignal
    fun setOnItemChange(cb: (Item) -> Unit) { onItemChange = cb }
    fun setOnDialogRequest(cb: (DialogRequest) -> Unit) { onDialogRequest = cb }
    fun setOnConfirmRequest(cb: (String) -> Unit) { onConfirmRequest = cb }
    fun setOnOpenUrl(cb: (String) -> Unit) { onOpenUrl = cb }
    fun setOnScreenRequest(cb: (ScreenRequest) -> Unit) { onScreenRequest = cb }
    fun setOnScrollRequest(cb: (Item) -> Unit) { onScrollRequest = cb }
    fun setOnUpgradeRequest(cb: () -> Unit) { onUpgradeRequest = cb }
    fun setOnMessageRequest(cb: (DialogRequest) -> Unit) { onMessageRequest = cb }
    fun setOnFinish(cb: () -> Unit) { onFinish = cb }
    fun setOnListChange(cb: () -> Unit) { onListChange = cb }

    fun providerHeader() = providerHeader
    fun providerItems(): List<Item> = providerItems
    fun stationHeader() = stationHeader
    fun stationItems(): List<StationItem> = stationItems
    fun footerItem(): Item = footer
    fun loadState() = loadState

    /** Params: "locationId", the selected location when absent. */
    fun start(params: Params?) {
        val manager = YoModel.locationManager
        // A null params or a missing key falls back to the selected location; an id that find
        // cannot resolve throws IllegalStateException.
        val id = params?.get("locationId") as String? ?: manager.getSelectedLocationId()
        location = checkNotNull(manager.find(id)) { "Unknown location $id" }
        titleSignal.fire(Localization.translate("Current weather") + ": " + location.name)
        // Providers keep their order in WeatherProviders.all, and their rows use the bare provider
        // id, which markSelected compares with the stored choice.
        WeatherProviders.all.filter { it.covers(location.latitude, location.longitude) }.forEach {
            providerItems.add(Item(ItemType.TYPE_PROVIDER, it.id, Localization.translate(it.name)))
        }
        // Only provider rows exist yet; station rows are marked after each page arrives.
        markSelected()
        loadStations()
    }

    fun selectProvider(item: Item) {
        // Providers are stored by bare id, with no licence or distance check.
        save(item.id, item.title)
    }

    fun selectStation(item: StationItem) {
        // Stations are a feature of the unlimited licence.
        if (!YoModel.licenseManager.isUnlimited) {
            onUpgradeRequest?.invoke()
            return
        }
        // A distant station may not tell the weather of the place, so the user confirms it.
        if (item.distanceKm > CONFIRM_DISTANCE_KM) {
            pendingStation = item
            // Locale.US with %.0f rounds the distance, so 30.4 km reads as 30.
            onConfirmRequest?.invoke(String.format(Locale.US, Localization.translate("The station is %.0f km away. Use it?"), item.distanceKm))
            return
        }
        // The prefix lets markSelected tell a station id from a provider id.
        save(STATION_PREFIX + item.id, item.title)
    }

    fun onStationClick(item: StationItem) = selectStation(item)

    /** The station's details, with the choice to use it. */
    fun onStationAction(item: StationItem) {
        val message = String.format(Locale.US, "%s\n%.4f, %.4f\n%s", item.title, item.lat, item.lon, item.summary)
        // The positive button goes through selectStation, so the licence and distance checks apply
        // again and may ask for a second confirmation.
        onDialogRequest?.invoke(DialogRequest(message, onPositive = { selectStation(item) }))
    }

    fun onConfirmYes() {
        // Cleared before saving, so a repeated tap finds nothing and saves once.
        val item = pendingStation ?: return
        pendingStation = null
        save(STATION_PREFIX + item.id, item.title)
    }

    fun onConfirmNo() {
        pendingStation = null
    }

    /**
     * Requests the page at the current offset; rows already loaded stay.
     */
    fun retry() = loadStations()

    /** The next page, when the list reached its end and more stations are near. */
    fun onScrollEnd() {
        // With 20 rows loaded and a total of 45 this loads offset 20; at 45 of 45 it does nothing.
        if (loadState != LoadState.PROGRESS && loadState != LoadState.ERROR && stationItems.size < total) loadStations()
    }

    fun onHeaderClick() {
        // The map screen's answer comes back through onActivityResult under REQUEST_MAP.
        val params = Params(mapOf("locationId" to location.id, "lat" to location.latitude, "lon" to location.longitude))
        onScreenRequest?.invoke(ScreenRequest(REQUEST_MAP, params))
    }

    /** The map's choice is used like a click on that station, then the screen closes. */
    fun onActivityResult(result: ScreenResult) {
        if (result.requestCode != REQUEST_MAP) return
        // Results for other requests, or without a stationId, are ignored; a missing name falls
        // back to the id.
        val id = result.extras["stationId"] as String? ?: return
        val name = result.extras["stationName"] as String? ?: id
        // Without the licence nothing is saved and the screen stays open.
        if (!YoModel.licenseManager.isUnlimited) {
            onUpgradeRequest?.invoke()
            return
        }
        // Unlike selectStation, a map choice skips the distance confirmation.
        save(STATION_PREFIX + id, name)
        onFinish?.invoke()
    }

    /**
     * Back is never consumed here; the caller handles it.
     */
    fun handleBack(): Boolean = false

    override fun onCleared() {
        // The request in flight is not stopped; only its reply is dropped.
        cleared = true
    }

    private fun save(choice: String, name: String) {
        // "current" holds the choice that markSelected reads; "currentName" holds the name shown
        // for it.
        WeatherSources.set(location.id, "current", choice)
        WeatherSources.set(location.id, "currentName", name)
        markSelected()
    }

    /** Marks the chosen row and tells the screen of each row whose mark changed. */
    private fun markSelected() {
        val chosen = WeatherSources.get(location.id, "current") ?: ""
        for (item in providerItems + stationItems) {
            // Stations match on STATION_PREFIX plus their id, providers on the bare id.
            val selected = if (item is StationItem) chosen == STATION_PREFIX + item.id else chosen == item.id
            // Only rows whose mark flips are reported: switching from a provider to a station
            // reports the provider unmarked and the station marked and scrolled to.
            if (item.isSelected != selected) {
                item.isSelected = selected
                onItemChange?.invoke(item)
                if (selected) onScrollRequest?.invoke(item)
            }
        }
    }

    private fun loadStations() {
        // Set and announced before the request, so the screen can show its loading state.
        loadState = LoadState.PROGRESS
        onListChange?.invoke()
        // The offset is the number of rows loaded, for example 20 after one full page; Locale.US
        // keeps dots in the coordinates.
        val path = String.format(Locale.US, "/stations?lat=%f&lon=%f&offset=%d&limit=%d",
            location.latitude, location.longitude, stationItems.size, PAGE_SIZE)
        // The reply is ignored once the view model has been cleared.
        WeatherServerClient.get(path) { json, e ->
            if (cleared) return@get
            // A null json means the request failed; the error is logged and the loaded rows are
            // kept.
            if (json == null) {
                log("CurrentWeatherSettingsViewModel", "stations: $e")
                loadState = LoadState.ERROR
            } else {
                addStations(json)
                loadState = LoadState.SUCCESS
            }
            // markSelected runs after the list update, so a newly loaded row matching the stored
            // choice is marked and scrolled to.
            onListChange?.invoke()
            markSelected()
        }
    }

    private fun addStations(json: JSONObject) {
        // The total is overwritten on each page; a missing key throws JSONException, and stations
        // are appended in server order.
        total = json.getInt("total")
        val list = json.getJSONArray("stations")
        for (i in 0 until list.length()) {
            val s = list.getJSONObject(i)
            stationItems.add(StationItem(s.getString("id"), s.getString("name"), s.getDouble("distanceKm"), s.getDouble("lat"), s.getDouble("lon")))
        }
    }

    companion object {
        const val REQUEST_MAP = 11
        const val PAGE_SIZE = 20
        const val CONFIRM_DISTANCE_KM = 25.0
    }
}
