package graphics

/** A colour: red, green, blue and alpha, each 0..1. */
class Color(r: Float, g: Float, b: Float, a: Float) {
    private val components = floatArrayOf(r, g, b, a)

    fun components(): FloatArray = components
}

object Interpolation {
    /** 0 up to from, rising evenly to 1 at to, 1 after. */
    fun ramp(from: Float, to: Float, t: Float) = ((t - from) / (to - from)).coerceIn(0f, 1f)
}
