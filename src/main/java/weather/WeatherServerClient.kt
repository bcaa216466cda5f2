package weather

import android.os.Handler
import android.os.Looper
import app.Core
import org.json.JSONObject
import server.ServerConfig
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/** The app's calls to the weather server (stations, alerts, reports). */
object WeatherServerClient {
    /** The server's base URL, kept in the app's settings; by default the server on the app's domain. */
    var url: String
        get() = Core.settings.getValue("weatherServerUrl") as String? ?: "https://weather.${ServerConfig.getDomain()}"
        set(value) = Core.settings.setValue("weatherServerUrl", value)
    private val executor = Executors.newSingleThreadExecutor()

    /** Fetches off the main thread and hands back the answer, or the error, on the main thread. */
    fun get(path: String, callback: (JSONObject?, Exception?) -> Unit) {
        val main = Handler(Looper.getMainLooper())
        executor.execute {
            val answer = try {
                request("GET", path, null) to null
            } catch (e: Exception) {
                null to e
            }
            main.post { callback(answer.first, answer.second) }
        }
    }

    /** Blocking: for work that already runs off the main thread. */
    fun post(path: String, body: JSONObject): JSONObject = request("POST", path, body)

    private fun request(method: String, path: String, body: JSONObject?): JSONObject {
        val connection = URL(url + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("$method $path: HTTP ${connection.responseCode}")
            }
            return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }
}
