/*
 * Parses radar server JSON into an access token and into per-layer frame times, and holds the
 * results of loading them.
 */
package yo.lib.mp.model.radar

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonHelper

/** The radar server's token, with its lifetime in seconds. */
class AuthenticationData(val accessToken: String?, val expiresIn: Long) {
    /**
     * parseJson leaves timestamp at 0 and authHeaderValue null.
     */
    var timestamp = 0L
    var authHeaderValue: String? = null

    companion object {
        fun parseJson(json: JsonElement?): AuthenticationData? {
            // Without an access_token there is no result. A missing expires_in becomes 0.
            val token = JsonHelper.getString(json, "access_token") ?: return null
            return AuthenticationData(token, JsonHelper.getLong(json, "expires_in", 0L))
        }
    }
}

/** The radar layers with their frame times, by layer id. */
class CapabilitiesData(val layers: Map<String, TimesData>) {
    companion object {
        /**
         * A single layer that lacks an id or times, or whose times fail to parse, makes the whole
         * result null. An empty list gives an empty map, and a repeated id keeps the last entry.
         */
        fun parseJson(json: JsonElement?): CapabilitiesData? {
            val list = JsonHelper.getArray(json, "layers") ?: return null
            val layers = mutableMapOf<String, TimesData>()
            for (item in list) {
                val id = JsonHelper.getString(item, "id") ?: return null
                val times = (item as? JsonObject)?.get("times") ?: return null
                layers[id] = TimesData.parseJson(times) ?: return null
            }
            return CapabilitiesData(layers)
        }
    }
}

class Capabilities(val data: CapabilitiesData, val timestamp: Long)

class CapabilitiesLoadTaskResult(val authenticationData: AuthenticationData?, var capabilities: Capabilities?)
