// Stand-in for the maker's rs.core.event listeners: a listener object made from a function.
package rs.core.event

fun interface Listener<T> {
    fun onEvent(value: T)
}

object Listeners {
    fun <T> create(block: (T) -> Unit): Listener<T> = Listener(block)
}
