package util

import android.os.SystemClock
import rs.core.event.ObservableValue
import kotlin.random.Random

/** The engine's clock: uptime, so that tests can advance it with the looper. */
object Clock {
    fun now(): Long = SystemClock.uptimeMillis()
}

/** Switches of the debug menu. */
object DebugFlags {
    private val actorsHidden = ObservableValue(false)
    var isStaticMode = false
    var isPreviewMode = false

    fun getActorsHidden(): ObservableValue<Boolean> = actorsHidden
}

/** Facing: 1 is right (+x), 2 is left (-x). */
object Direction {
    fun reverse(direction: Int) = if (direction == 1) 2 else 1

    fun sign(direction: Int) = if (direction == 1) 1f else -1f

    fun random() = if (Random.nextBoolean()) 1 else 2
}
