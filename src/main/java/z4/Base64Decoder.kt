package z4

import android.util.Base64

object Base64Decoder {
    /** Throws IllegalArgumentException on bad input. */
    fun decode(s: String): ByteArray? = Base64.decode(s, Base64.DEFAULT)
}
