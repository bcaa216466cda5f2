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

    fun addListener(listener: Listener<T>) = add(listener::onEvent)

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

/**
 * A value that tells its listeners when it changes. Observers are called with set (non-null)
 * values only and are removed by equality, so a bound reference removes itself.
 */
class ObservableValue<T>(initial: T?) {
    val onChange = ValueSignal<T?>()
    private val observers = mutableListOf<(T) -> Unit>()
    private var current: T? = initial

    // Callers read it both as a property and through getValue().
    @get:JvmName("valueProperty")
    val value: T?
        get() = current

    @Suppress("UNCHECKED_CAST")
    fun getValue(): T = current as T

    fun setValue(v: T?) {
        if (v == current) return
        current = v
        onChange.fire(v)
        if (v != null) observers.toList().forEach { it(v) }
    }

    fun observe(observer: (T) -> Unit) = observeForever(observer)

    fun observeForever(observer: (T) -> Unit) {
        observers.add(observer)
    }

    fun removeObserver(observer: (T) -> Unit) {
        observers.remove(observer)
    }

    fun removeAllObservers() = observers.clear()

    fun add(listener: (T) -> Unit) = observeForever(listener)

    fun remove(listener: (T) -> Unit) = removeObserver(listener)
}
