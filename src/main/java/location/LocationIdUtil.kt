package location

object LocationIdUtil {
    /** A bare geonames number becomes a "gn:" id; anything else is no location id. */
    fun normalize(id: String): String? = if (id.isNotEmpty() && id.all { it.isDigit() }) "gn:$id" else null
}
