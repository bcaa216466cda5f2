package z4

import android.os.Handler
import android.os.Looper
import rs.core.RsError
import rs.core.log
import rs.core.task.Task
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * An HTTP request run as a task: the request goes out on a worker thread, and the response body
 * ([text]) or the failure ([error]) comes back on the main thread.
 */
open class HttpRequest(val url: String, private val method: String = "GET", private val body: ByteArray? = null) : Task() {
    var headers: Map<String, String>? = null
    /** The response body. */
    var bytes: ByteArray? = null
        private set
    val text: String?
        get() = bytes?.decodeToString()
    var responseCode = 0
        private set

    override fun isAsync() = true

    override fun doStart() {
        val main = Handler(Looper.getMainLooper())
        executor.execute {
            val failure = try {
                send()
                if (responseCode in 200..299) null else RsError("HTTP $responseCode")
            } catch (e: Exception) {
                RsError("$e", e)
            }
            main.post {
                // A cancelled request is over already.
                if (isFinished) return@post
                log("HttpRequest", "$method $url: $responseCode ${failure ?: ""}")
                if (failure != null) errorFinish(failure) else done()
            }
        }
    }

    private fun send() {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            headers?.forEach { (k, v) -> connection.setRequestProperty(k, v) }
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body) }
            }
            responseCode = connection.responseCode
            val stream = if (responseCode < 400) connection.inputStream else connection.errorStream
            bytes = stream?.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        val executor = Executors.newCachedThreadPool { Thread(it, "http").apply { isDaemon = true } }
    }
}

/** The radar token request: a POST. */
class AuthRequest(url: String, body: String) : HttpRequest(url, "POST", body.toByteArray())

/** Makes the radar server's requests. */
object RadarRequests {
    fun authRequest(url: String, body: String) = AuthRequest(url, body)

    fun capabilitiesRequest(url: String) = HttpRequest(url)
}
