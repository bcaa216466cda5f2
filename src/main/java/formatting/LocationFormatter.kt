/*
 * Formats a place's latitude and longitude with two decimals, using the US locale so decimals
 * always print with a dot.
 */
package formatting

import location.LocationInfo
import java.util.Locale

object LocationFormatter {
    /** "48.86°, 2.35°": the place's latitude and longitude. */
    fun format(info: LocationInfo): String {
        val position = info.getEarthPosition()
        return String.format(Locale.US, "%.2f°, %.2f°", position.getLatitude(), position.getLongitude())
    }
}
