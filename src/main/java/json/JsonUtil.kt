package json

import org.json.JSONObject

object JsonUtil {
    /** The value as text (a number too), or null when the key is absent or null. */
    fun getString(json: JSONObject, key: String): String? = if (json.isNull(key)) null else json.get(key).toString()
}
