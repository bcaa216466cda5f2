// Stand-in for the maker's rs.core.event.Event: an event with a type.
package rs.core.event

open class Event(@JvmField val type: String) {
    companion object {
        fun defaultType(): String = "default"
    }
}
