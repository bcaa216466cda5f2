// Stand-in for the sky-detection server: a local HTTP server that answers a JPEG photo with a PNG mask of its sky.
package skymaskserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import javax.imageio.ImageIO

/**
 * POST /sky/mask with a JPEG body: the sky is, in each column, the blue-ish or bright run of pixels
 * from the top; the mask is white there and black elsewhere. The next [refusals] requests get 503.
 */
class LocalSkyMaskServer {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    @Volatile
    var refusals = 0
    @Volatile
    var requestCount = 0
        private set

    val url: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/sky/mask") { mask(it) }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    private fun mask(exchange: HttpExchange) {
        requestCount++
        if (refusals > 0) {
            refusals--
            return reply(exchange, 503, ByteArray(0))
        }
        val photo = exchange.requestBody.use { ImageIO.read(it) } ?: return reply(exchange, 400, ByteArray(0))
        val mask = BufferedImage(photo.width, photo.height, BufferedImage.TYPE_BYTE_GRAY)
        for (x in 0 until photo.width) {
            var y = 0
            while (y < photo.height && isSky(photo.getRGB(x, y))) {
                mask.setRGB(x, y, -1)
                y++
            }
        }
        val out = ByteArrayOutputStream()
        ImageIO.write(mask, "png", out)
        reply(exchange, 200, out.toByteArray())
    }

    private fun isSky(rgb: Int): Boolean {
        val r = rgb shr 16 and 255
        val g = rgb shr 8 and 255
        val b = rgb and 255
        return (b > r + 20 && b >= g) || minOf(r, g, b) > 220
    }

    private fun reply(exchange: HttpExchange, code: Int, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", "image/png")
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
