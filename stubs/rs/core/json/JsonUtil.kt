// Stand-in for the maker's rs.core.json.JsonUtil: reads values of kotlinx JsonObjects with defaults.
package rs.core.json

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

object JsonUtil {
    /** The default when the object or key is missing or the value is not a boolean. */
    fun getBoolean(json: JsonObject?, key: String, default: Boolean): Boolean =
        (json?.get(key) as? JsonPrimitive)?.booleanOrNull ?: default
}
