package time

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
}
