package location

import android.content.Context
import app.Core
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import rs.core.event.ValueSignal
import rs.core.task.FunctionTask
import rs.core.task.Task
import rs.core.task.TaskEvent
import runtime.AppContextHolder
import java.util.Locale

/** A location the user keeps: a geonames id ("gn:…"), its place and the radar region it lies in. */
@Serializable
data class Location(
    val id: String,
    val name: String,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val altitude: Double = 0.0,
    val regionId: String? = null,
    val hasRadar: Boolean = false
)

class LocationManager {
    val locations = Locations()
    private val selectionSignal = ValueSignal<String>()

    /** A task that reads the kept locations from the settings. */
    val loadTask: Task
        get() = FunctionTask { locations.current().load() }

    /** Fires the id of each selected location. */
    fun selectionSignal() = selectionSignal

    fun find(id: String): Location? = locations.current().list.find { it.id == id }

    /** The first location added becomes home, and is selected until another is. */
    fun add(location: Location) {
        val store = locations.current()
        store.list.removeAll { it.id == location.id }
        store.list.add(location)
        if (store.homeId == null) store.homeId = location.id
        if (store.selectedId == null) store.selectedId = store.homeId
        store.save()
    }

    fun getSelectedLocationId(): String = checkNotNull(locations.current().selectedId) { "No location" }

    fun selectLocation(id: String) {
        val store = locations.current()
        checkNotNull(find(id)) { "Unknown location $id" }
        store.selectedId = id
        store.save()
        selectionSignal.fire(id)
    }

    /** Whether the device's measured position stands for the selected location; kept in the settings. */
    fun isGeoLocationEnabled(): Boolean = Core.settings.getValue("geoLocationEnabled") == true

    /** The device's last measured position. */
    fun getGeoLocation(): GeoPosition {
        val service = AppContextHolder.appContext().getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
        val fix = checkNotNull(service.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER)) { "No geolocation" }
        return GeoPosition(fix.latitude, fix.longitude, fix.altitude, fix.accuracy)
    }

    /** The concrete id of the home location. */
    fun resolveHomeId(): String = checkNotNull(locations.current().homeId) { "No home location" }

    companion object {
        /** Coordinates in logs: six decimals, about 10 cm. */
        fun formatValue(v: Double): String = String.format(Locale.US, "%.6f", v)
    }
}

class Locations {
    private val store = LocationStore()

    fun current() = store
}

/** The kept locations with the home and selected ids; onStartSignal fires when a save starts. */
class LocationStore {
    val onStartSignal = ValueSignal<TaskEvent>()
    val list = mutableListOf<Location>()
    var homeId: String? = null
    var selectedId: String? = null

    internal fun load() {
        val settings = Core.settings
        list.clear()
        (settings.getValue("locations") as String?)?.let { list.addAll(json.decodeFromString(serializer, it)) }
        homeId = settings.getValue("homeLocationId") as String?
        selectedId = settings.getValue("selectedLocationId") as String?
    }

    internal fun save() {
        Core.settings.save(mapOf(
            "locations" to json.encodeToString(serializer, list.toList()),
            "homeLocationId" to homeId,
            "selectedLocationId" to selectedId
        ), onStartSignal)
    }

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
        val serializer = ListSerializer(Location.serializer())
    }
}
