package season

import java.util.Calendar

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
}
