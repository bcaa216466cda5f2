// Stand-in for the weather server: weather stations near a place, alerts by area and user weather reports, on 127.0.0.1.
package weatherserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Holds the stations, areas and alerts it is given and answers from them:
 * - GET /stations?lat=&lon=&offset=&limit= : stations within [radiusKm], nearest first, one page;
 * - GET /alerts?area= : the area's name and alerts, status "ok" or "none"; an unknown area is a 404;
 * - POST /reports : keeps the posted report.
 */
class WeatherServer(private val radiusKm: Double = 100.0) {
    class Station(val id: String, val name: String, val lat: Double, val lon: Double)

    private val stations = mutableListOf<Station>()
    private val areas = mutableMapOf<String, Pair<String, List<JSONObject>>>()
    val reports = mutableListOf<JSONObject>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val url: String
        get() = "http://127.0.0.1:${server.address.port}"

    fun addStation(id: String, name: String, lat: Double, lon: Double) = synchronized(this) {
        stations.add(Station(id, name, lat, lon))
    }

    /** Each alert is a JSON object: id, title, headline, description, body, keywords. */
    fun putArea(areaId: String, name: String, alerts: List<JSONObject>) = synchronized(this) {
        areas[areaId] = name to alerts
    }

    fun start(): WeatherServer {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                reply(exchange, 400, JSONObject().put("error", e.message))
            }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) = synchronized(this) {
        val query = parseQuery(exchange.requestURI.rawQuery)
        when (exchange.requestURI.path) {
            "/stations" -> {
                val lat = query.getValue("lat").toDouble()
                val lon = query.getValue("lon").toDouble()
                val offset = query["offset"]?.toInt() ?: 0
                val limit = query["limit"]?.toInt() ?: 20
                val near = stations.map { it to distanceKm(lat, lon, it.lat, it.lon) }
                    .filter { it.second <= radiusKm }.sortedBy { it.second }
                val page = JSONArray()
                near.drop(offset).take(limit).forEach { (s, d) ->
                    page.put(JSONObject().put("id", s.id).put("name", s.name).put("lat", s.lat).put("lon", s.lon).put("distanceKm", d))
                }
                reply(exchange, 200, JSONObject().put("total", near.size).put("offset", offset).put("stations", page))
            }
            "/alerts" -> {
                val area = areas[query.getValue("area")]
                if (area == null) {
                    reply(exchange, 404, JSONObject().put("error", "unknown area"))
                } else {
                    reply(exchange, 200, JSONObject().put("status", if (area.second.isEmpty()) "none" else "ok")
                        .put("area", area.first).put("alerts", JSONArray(area.second)))
                }
            }
            "/reports" -> {
                val report = JSONObject(exchange.requestBody.bufferedReader().readText())
                reports.add(report)
                reply(exchange, 200, JSONObject().put("count", reports.size))
            }
            else -> reply(exchange, 404, JSONObject().put("error", "not found"))
        }
    }

    private fun reply(exchange: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun parseQuery(q: String?): Map<String, String> =
        q?.split("&")?.filter { it.contains("=") }?.associate {
            val (k, v) = it.split("=", limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        } ?: emptyMap()

    private fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
        return 2 * 6371.0 * asin(sqrt(a))
    }
}
