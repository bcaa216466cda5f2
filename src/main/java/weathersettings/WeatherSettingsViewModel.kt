package weathersettings

import androidx.lifecycle.ViewModel
import i18n.Localization
import location.LocationInfo
import location.LocationInfoFactory
import navigation.NavigationRequest
import rs.core.event.ObservableValue
import yo.lib.mp.model.YoModel

/** A row of the location list; id 0 is the selected location, the others follow the kept locations. */
class WeatherLocation(val id: Int, val locationId: String, val name: Any?, val stationInfo: String?)

/** The list of locations with their weather sources. */
class WeatherSettingsViewModel : ViewModel() {
    private val title = ObservableValue<String>(null)
    private val items = ObservableValue<List<WeatherLocation>>(null)
    private var navigationListener: ((NavigationRequest) -> Unit)? = null

    fun titleText() = title

    fun items() = items

    fun setNavigationListener(listener: (NavigationRequest) -> Unit) {
        navigationListener = listener
    }

    fun start() {
        title.setValue(Localization.translate("Weather"))
        refresh()
    }

    fun currentLocationInfo(): LocationInfo? {
        val manager = YoModel.locationManager
        val id = manager.locations.current().selectedId ?: return null
        return manager.find(id)?.let { LocationInfoFactory.wrap(it) }
    }

    /** The selected location opens its forecast settings (1), the others their current weather settings (2). */
    fun onItemClick(position: Int) {
        val item = items.value?.getOrNull(position) ?: return
        val code = if (item.id == 0) 1 else 2
        navigationListener?.invoke(NavigationRequest(code, mapOf("locationId" to item.locationId)))
    }

    /** A settings screen closed: its choice may have changed a row. */
    fun onResultReceived() = refresh()

    fun dispose() {
        title.removeAllObservers()
        items.removeAllObservers()
        navigationListener = null
    }

    private fun refresh() {
        val store = YoModel.locationManager.locations.current()
        val selected = store.selectedId
        val rows = mutableListOf<WeatherLocation>()
        store.list.find { it.id == selected }?.let {
            rows.add(WeatherLocation(0, it.id, it.name, WeatherSources.currentInfo(it.id)))
        }
        store.list.filter { it.id != selected }.forEachIndexed { i, it ->
            rows.add(WeatherLocation(i + 1, it.id, it.name, WeatherSources.currentInfo(it.id)))
        }
        items.setValue(rows)
    }
}
