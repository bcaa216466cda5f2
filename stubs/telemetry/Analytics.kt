// Stand-in for the analytics service: logs each event.
package telemetry

import android.os.Bundle
import rs.core.log

object Analytics {
    fun logEvent(name: String, params: Bundle?) = log("Analytics", "$name ${params ?: ""}")
}
