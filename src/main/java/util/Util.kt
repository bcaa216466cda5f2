package util

import android.os.SystemClock
import kotlin.random.Random

/** The engine's clock: uptime, so that tests can advance it with the looper. */
object Clock {
    fun now(): Long = SystemClock.uptimeMillis()
}

/** Facing: 1 is right (+x), 2 is left (-x). */
object Direction {
    fun reverse(direction: Int) = if (direction == 1) 2 else 1

    fun sign(direction: Int) = if (direction == 1) 1f else -1f

    fun random() = if (Random.nextBoolean()) 1 else 2
}
