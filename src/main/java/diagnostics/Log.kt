package diagnostics

import rs.core.severe

/** The pets' diagnostics: errors with the parameters set before them. */
object Log {
    var isEnabled = false
    private val params = LinkedHashMap<String, String>()

    fun isVerbose() = isEnabled

    fun setParam(key: String, value: String) {
        params[key] = value
    }

    fun error(message: String) {
        severe(if (params.isEmpty()) message else "$message $params")
        params.clear()
    }
}
