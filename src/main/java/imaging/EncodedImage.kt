package imaging

/** Image file bytes (JPEG, PNG); width and height are -1 when unknown. */
class EncodedImage(private val bytes: ByteArray, val width: Int, val height: Int) {
    fun getBytes() = bytes

    override fun toString() = "EncodedImage(${bytes.size} bytes, ${width}x$height)"
}
