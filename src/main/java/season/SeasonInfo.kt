package season

import java.util.Calendar
import java.util.TimeZone

/**
 * Where today stands in the landscape's season: progress 0..1 through its three months (December to
 * February is winter) and phase 1..3, the month of it. Inactive when the calendar is in another season.
 */
class SeasonInfo(private val seasonId: String) {
    private val calendar = Calendar.getInstance().apply { timeInMillis = System.currentTimeMillis() }
    private val month = (calendar.get(Calendar.MONTH) + 1) % 12

    fun isActive() = SeasonMap.Season.values()[month / 3].id == seasonId

    fun getPhase() = if (isActive()) month % 3 + 1 else 2

    fun getProgress(): Float {
        if (!isActive()) return 0.5f
        val days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
        return (month % 3 + (calendar.get(Calendar.DAY_OF_MONTH) - 1f) / days) / 3f
    }

    companion object {
        /** The season at a GMT moment and latitude, counted as above; the south's is six months on. */
        fun getSeasonId(gmt: Long, latitude: Double): String {
            val month = (Calendar.getInstance(TimeZone.getTimeZone("GMT")).apply { timeInMillis = gmt }.get(Calendar.MONTH) + 1) % 12
            return SeasonMap.Season.values()[(month / 3 + if (latitude < 0) 2 else 0) % 4].id
        }
    }
}
