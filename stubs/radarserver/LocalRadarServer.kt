// Stand-in for the radar server: a local HTTP server that gives tokens for known credentials and the radar capabilities for a valid token.
package radarserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Serves `authorize/token?user=&password=` (a token that expires after tokenLifetimeSec) and
 * `api/v1/capabilities` (radar frame times around now, for an `Authorization: Bearer` token) on 127.0.0.1.
 */
class LocalRadarServer(private val user: String, private val password: String, private val tokenLifetimeSec: Long = 3600) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val tokens = mutableMapOf<String, Long>()
    var authCount = 0
        private set
    var capabilitiesCount = 0
        private set

    val url: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/authorize/token") { authorize(it) }
        server.createContext("/api/v1/capabilities") { capabilities(it) }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    @Synchronized
    private fun authorize(exchange: HttpExchange) {
        authCount++
        val query = (exchange.requestURI.rawQuery ?: "").split("&").associate {
            it.substringBefore("=") to it.substringAfter("=", "")
        }
        if (query["user"] != user || query["password"] != password) {
            return reply(exchange, 401, """{"error":"invalid_grant"}""")
        }
        val token = UUID.randomUUID().toString()
        tokens[token] = System.currentTimeMillis() + tokenLifetimeSec * 1000
        reply(exchange, 200, """{"access_token":"$token","expires_in":$tokenLifetimeSec,"token_type":"bearer"}""")
    }

    @Synchronized
    private fun capabilities(exchange: HttpExchange) {
        capabilitiesCount++
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val expiry = tokens[token]
        if (expiry == null || expiry < System.currentTimeMillis()) {
            return reply(exchange, 401, """{"error":"invalid_token"}""")
        }
        // Frames every 5 minutes: the last 6 observed, then 6 forecast; "current" is the latest observed.
        val step = 5 * 60 * 1000L
        val latest = System.currentTimeMillis() / step * step
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val frames = (-5..6).joinToString(",") { "\"${format.format(Date(latest + it * step))}\"" }
        val times = """{"updated":"${format.format(Date(latest))}","current":5,"available":[$frames]}"""
        reply(exchange, 200, """{"layers":[{"id":"radar","times":$times}]}""")
    }

    private fun reply(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
