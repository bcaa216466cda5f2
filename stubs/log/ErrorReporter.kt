// Stand-in for crash reporting: prints reports with the values set before them.
package log

import rs.core.severe

object ErrorReporter {
    private val values = mutableMapOf<String, Any>()

    fun putValue(key: String, value: Any) {
        values[key] = value
    }

    fun report(e: Throwable) {
        severe("report $e, values=$values")
    }

    fun logException(e: Throwable) = report(e)
}
