package location

import yo.lib.mp.model.YoModel

/** What the app knows of a kept location; one instance per id, so the group set on it stays. */
class LocationInfo(internal var location: Location) {
    val id: String
        get() = location.id
    var group: String? = null

    fun hasRadar(): Boolean = location.hasRadar

    fun getRegionId(): String? = location.regionId

    fun getEarthPosition() = EarthPosition(location.latitude, location.longitude)

    fun getGeoInfo() = GeoInfo(location.altitude)
}

object LocationInfoFactory {
    private val infos = mutableMapOf<String, LocationInfo>()

    fun wrap(location: Location?): LocationInfo {
        val l = checkNotNull(location) { "Unknown location" }
        return infos.getOrPut(l.id) { LocationInfo(l) }.also { it.location = l }
    }

    fun get(id: String): LocationInfo = wrap(YoModel.locationManager.find(id))
}
