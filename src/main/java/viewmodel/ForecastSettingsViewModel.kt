/*
 * Builds one row per known weather provider for a location's forecast, marks the saved one, and
 * saves a pick, asking first when the provider may not cover the location. init must run before
 * selectItem, because location is set there. A pick that needs confirmation waits in pending until
 * confirm or decline; confirm saves it and signals onFinish.
 */
package viewmodel

import androidx.lifecycle.ViewModel
import args.ArgsHolder
import confirm.ConfirmationState
import i18n.Localization
import location.Location
import rs.core.event.ObservableValue
import settings.Item
import settings.ItemType
import weathersettings.WeatherProvider
import weathersettings.WeatherProviders
import weathersettings.WeatherSources
import yo.lib.mp.model.YoModel

/** The forecast provider of one location; a pick saves it and closes the screen. */
class ForecastSettingsViewModel : ViewModel() {
    var onStateChanged: ((ConfirmationState) -> Unit)? = null
    var onFinish: (() -> Unit)? = null
    val titleData = ObservableValue<String>(null)
    val items = mutableListOf<Item>()
    private lateinit var location: Location
    private var pending: Item? = null

    /** Args: "locationId", the selected location when absent. */
    fun init(args: ArgsHolder?) {
        val manager = YoModel.locationManager
        // For example, null args or args without a locationId fall back to the selected location's
        // id.
        val id = args?.args?.get("locationId") as String? ?: manager.getSelectedLocationId()
        location = checkNotNull(manager.find(id)) { "Unknown location $id" }
        titleData.setValue(Localization.translate("Weather forecast") + ": " + location.name)
        // With no saved source, chosen is empty, which selects no row unless a provider's id is
        // empty.
        val chosen = WeatherSources.get(location.id, "forecast") ?: ""
        items.clear()
        WeatherProviders.all.forEach {
            items.add(Item(ItemType.TYPE_PROVIDER, it.id, Localization.translate(it.name)).apply { isSelected = it.id == chosen })
        }
    }

    /** A provider that does not cover the location is saved only once the user confirms it. */
    fun selectItem(item: Item) {
        val provider = WeatherProviders.find(item.id) as WeatherProvider
        if (!provider.covers(location.latitude, location.longitude)) {
            pending = item
            onStateChanged?.invoke(ConfirmationState(
                Localization.translate("%s may not cover this location. Use it?").format(item.title)))
            return
        }
        save(item)
    }

    fun confirm() {
        pending?.let { save(it) }
        pending = null
    }

    fun decline() {
        pending = null
    }

    fun handleBackPressed(): Boolean = false

    private fun save(item: Item) {
        WeatherSources.set(location.id, "forecast", item.id)
        // Marks only the saved item by identity, so an equal copy elsewhere stays unselected.
        items.forEach { it.isSelected = it === item }
        onFinish?.invoke()
    }

    override fun onCleared() {
        titleData.removeAllObservers()
    }
}
