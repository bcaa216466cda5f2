// Stand-in for the crash reporting service: logs the error with the values put before it.
package log

import rs.core.severe

object ErrorReporter {
    private val values = mutableMapOf<String, Any>()

    fun putValue(key: String, value: Any) {
        values[key] = value
    }

    fun report(t: Throwable) {
        severe("$t ${if (values.isEmpty()) "" else values.toString()}")
        values.clear()
    }

    fun logException(e: Throwable) = report(e)
}
