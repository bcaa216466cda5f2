package effects

import graphics.Color
import kotlin.math.PI
import kotlin.math.sin

/** Colour transforms are the multipliers of red, green, blue and alpha. */
object ColorTransform {
    fun copy(ct: FloatArray) = ct.copyOf()

    /** The transform with each multiplier scaled by the colour's. */
    fun tint(ct: FloatArray, color: Color) = FloatArray(ct.size) { ct[it] * color.components()[it] }
}

object Easing {
    /** Swings around 0.5 by the amplitude, perMinute times a minute, with the time in seconds. */
    fun oscillate(t: Float, perMinute: Float, amplitude: Float) = 0.5f + amplitude * sin(2 * PI * t * perMinute / 60).toFloat()
}
