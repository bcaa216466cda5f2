// Stand-in for the maker's rs.core.event signals: listeners called in order on dispatch.
package rs.core.event

/** A signal whose listeners take any value. */
open class Signal : ValueSignal<Any?>() {
    fun dispatch(value: Any? = null) = fire(value)

    fun fire() = fire(null)
}

/**
 * Listeners are Kotlin function values, so a bound reference such as this::f removes itself by
 * equality.
 */
open class ValueSignal<T> {
    private val listeners = mutableListOf<Pair<(T) -> Unit, Boolean>>()

    fun add(listener: (T) -> Unit) {
        listeners.add(listener to false)
    }

    /** The listener is called once, then removed. */
    fun once(listener: (T) -> Unit) {
        listeners.add(listener to true)
    }

    fun addTemporaryListener(listener: (T) -> Unit) = once(listener)

    fun remove(listener: (T) -> Unit) {
        listeners.removeAll { it.first == listener }
    }

    operator fun plusAssign(listener: (T) -> Unit) = add(listener)

    operator fun minusAssign(listener: (T) -> Unit) = remove(listener)

    fun fire(value: T) {
        for (entry in listeners.toList()) {
            if (entry.second) listeners.remove(entry)
            entry.first(value)
        }
    }
}

/** A value that tells its listeners when it changes. */
class ObservableValue<T>(private var value: T) {
    val onChange = ValueSignal<T>()

    fun getValue(): T = value

    fun setValue(v: T) {
        if (v == value) return
        value = v
        onChange.fire(v)
    }

    fun add(listener: (T) -> Unit) = onChange.add(listener)

    fun remove(listener: (T) -> Unit) = onChange.remove(listener)
}
