package t6

/** Regions with radar coverage. */
object RadarRegions {
    private val ids = setOf("europe", "north_america")

    fun contains(regionId: String?): Boolean = regionId in ids
}
