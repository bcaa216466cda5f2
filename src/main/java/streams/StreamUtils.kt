/*
 * Reads a stream to its end as UTF-8 text, closing it afterwards.
 */
package streams

import java.io.InputStream

object StreamUtils {
    fun readString(input: InputStream): String? = input.bufferedReader().use { it.readText() }
}
