// Stand-in for the crash reporting service: logs the exception, sends nothing.
package telemetry

import rs.core.severe

object CrashReporter {
    fun logException(e: Throwable) {
        severe("CrashReporter: $e")
    }
}
