// Stand-in for the maker's rs.core.event.DeltaEvent: a change event whose delta says what changed.
package rs.core.event

class DeltaEvent(type: String, @JvmField val delta: Any?) : Event(type) {
    /** A delta that can tell whether a named part changed. */
    interface Delta {
        fun has(flag: String): Boolean
    }

    fun has(flag: String): Boolean = (delta as? Delta)?.has(flag) ?: false

    fun hasAny(vararg flags: String): Boolean = flags.any { has(it) }

    companion object {
        const val CAMERA = "camera"
        const val SEASON = "season"
        const val APARTMENT = "apartment"
        const val WEATHER = "weather"
        const val TIME = "time"
        const val DAY = "day"
        const val WIND = "wind"
    }
}
