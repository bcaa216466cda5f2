package time

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object TimeUtil {
    fun getNowGmt(): Long = System.currentTimeMillis()

    fun formatGmt(gmt: Long): String {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("GMT")
        return format.format(gmt)
    }

    /** "Not set": a time that was not given. */
    const val NaN = Long.MIN_VALUE

    fun isNaN(time: Long) = time == NaN

    /** A "yyyy-MM-dd" GMT date in milliseconds; NaN when absent or unreadable. */
    fun parseDate(s: String?): Long = parse(s, "yyyy-MM-dd")

    /** A "HH:mm" time of day in milliseconds; NaN when absent or unreadable. */
    fun parseTime(s: String?): Long = parse(s, "HH:mm")

    private fun parse(s: String?, pattern: String): Long {
        if (s == null) return NaN
        val format = SimpleDateFormat(pattern, Locale.US)
        format.timeZone = TimeZone.getTimeZone("GMT")
        format.isLenient = false
        return try {
            format.parse(s)!!.time
        } catch (e: ParseException) {
            NaN
        }
    }
}
