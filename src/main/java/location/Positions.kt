/*
 * Holds fixed coordinate values: latitude and longitude, altitude alone, and a measured position
 * with its accuracy. Each class keeps its values private, sets them once in the constructor, and
 * returns them only through getters.
 */
package location

class EarthPosition(private val latitude: Double, private val longitude: Double) {
    fun getLatitude() = latitude
    fun getLongitude() = longitude
}

class GeoInfo(private val altitude: Double) {
    fun getAltitude() = altitude
}

/** A position the device measured, with its accuracy in metres. */
class GeoPosition(private val latitude: Double, private val longitude: Double, private val altitude: Double, private val accuracy: Float) {
    fun getLatitude() = latitude
    fun getLongitude() = longitude
    fun getAltitude() = altitude
    fun getAccuracy() = accuracy
}
