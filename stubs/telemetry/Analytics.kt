// Stand-in for the analytics service: logs each event.
package telemetry

import rs.core.log

object Analytics {
    fun logEvent(name: String, params: Map<String, Any>?) = log("Analytics", "$name ${params ?: ""}")
}
