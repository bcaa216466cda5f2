/*
 * Parses an area's alerts from JSON. AlertReport.fromJson reads the status, the optional area and
 * the alerts array, and builds each entry with Alert.fromJson. Both classes only hold these values
 * and return them through getters.
 */
package alert

import org.json.JSONObject

class Alert(
    private val id: String,
    private val title: String?,
    private val headline: String?,
    private val description: String?,
    private val body: String?,
    private val keywords: List<String>?
) {
    fun id() = id
    fun title() = title
    fun headline() = headline
    fun description() = description
    fun body() = body
    fun keywords() = keywords

    companion object {
        fun fromJson(json: JSONObject): Alert {
            // A key that is missing or holds JSON null gives null.
            fun text(key: String) = if (json.isNull(key)) null else json.getString(key)
            // Without a keywords array the list stays null instead of empty.
            val words = json.optJSONArray("keywords")
            return Alert(
                json.getString("id"), text("title"), text("headline"), text("description"), text("body"),
                words?.let { w -> List(w.length()) { w.getString(it) } }
            )
        }
    }
}

/** An area's alerts as the server gave them; status is "ok", "none" (no alerts) or "error" (no answer). */
class AlertReport(private val status: String, val areaName: String?, private val alerts: List<Alert>) {
    fun status() = status
    fun alerts() = alerts
    fun items() = alerts

    companion object {
        fun fromJson(json: JSONObject): AlertReport {
            // A missing alerts array or status throws JSONException.
            val list = json.getJSONArray("alerts")
            // An absent or empty area becomes null.
            return AlertReport(
                json.getString("status"), json.optString("area").ifEmpty { null },
                List(list.length()) { Alert.fromJson(list.getJSONObject(it)) }
            )
        }
    }
}
