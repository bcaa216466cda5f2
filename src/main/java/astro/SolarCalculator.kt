package astro

import location.EarthPosition
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

class SunPosition(val elevation: Double)

/** The sun's place in the sky for a time and a point on earth (low-precision solar coordinates, within about 1°). */
class SolarCalculator {
    private var gmt = 0L

    fun setTime(gmt: Long) {
        this.gmt = gmt
    }

    fun getSunPosition(p: EarthPosition): SunPosition {
        // Days since the J2000 epoch.
        val d = gmt / 86_400_000.0 - 10_957.5
        val g = Math.toRadians(357.529 + 0.98560028 * d)
        val q = 280.459 + 0.98564736 * d
        val l = Math.toRadians(q + 1.915 * sin(g) + 0.020 * sin(2 * g))
        val e = Math.toRadians(23.439 - 0.00000036 * d)
        val rightAscension = atan2(cos(e) * sin(l), cos(l))
        val declination = asin(sin(e) * sin(l))
        val siderealDegrees = 280.46061837 + 360.98564736629 * d
        val hourAngle = Math.toRadians(siderealDegrees + p.getLongitude()) - rightAscension
        val lat = Math.toRadians(p.getLatitude())
        val elevation = asin(sin(lat) * sin(declination) + cos(lat) * cos(declination) * cos(hourAngle))
        return SunPosition(Math.toDegrees(elevation))
    }
}
