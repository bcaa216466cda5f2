// Stand-in for the maker's rs.core.event.Signal: listeners called in order on dispatch.
package rs.core.event

open class Signal {
    private val listeners = mutableListOf<(Any?) -> Unit>()

    fun add(listener: (Any?) -> Unit) {
        listeners.add(listener)
    }

    fun remove(listener: (Any?) -> Unit) {
        listeners.remove(listener)
    }

    fun dispatch(value: Any? = null) {
        for (listener in listeners.toList()) listener(value)
    }
}
