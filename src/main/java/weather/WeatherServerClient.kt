package weather

import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/** The app's calls to the weather server (stations, alerts, reports); [url] is the setting that points at it. */
object WeatherServerClient {
    var url = ""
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
