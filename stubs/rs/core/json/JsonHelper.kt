// Stand-in for the maker's rs.core.json helpers, over kotlinx-serialization-json.
package rs.core.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

object JsonHelper {
    /** Null when the text is not JSON. */
    fun parse(text: String): JsonElement? = try {
        Json.parseToJsonElement(text)
    } catch (e: Exception) {
        null
    }

    private fun get(json: JsonElement?, key: String) = (json as? JsonObject)?.get(key)

    fun getString(json: JsonElement?, key: String): String? = (get(json, key) as? JsonPrimitive)?.takeIf { it.isString }?.content

    fun getInt(json: JsonElement?, key: String, default: Int): Int = (get(json, key) as? JsonPrimitive)?.intOrNull ?: default

    fun getLong(json: JsonElement?, key: String, default: Long): Long = (get(json, key) as? JsonPrimitive)?.content?.toLongOrNull() ?: default

    fun getArray(json: JsonElement?, key: String): JsonArray? = get(json, key) as? JsonArray
}
