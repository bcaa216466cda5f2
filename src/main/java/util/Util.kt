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

    fun opposite(direction: Int) = reverse(direction)

    fun sign(direction: Int) = if (direction == 1) 1f else -1f

    fun random() = if (Random.nextBoolean()) 1 else 2
}

/** The pets' scripts name the direction helpers so. */
typealias Directions = Direction

/** Flags the village's scripts share. */
object GlobalFlags {
    private var knitting = false

    /** Set while the cat is on its way to grandma's knitting. */
    fun setKnitting(b: Boolean) {
        knitting = b
    }
}

/** Random picks for the pets' scripts. */
object Randoms {
    fun <T> pickFromList(items: List<T>): T = items[Random.nextInt(items.size)]

    fun <T> pickOne(items: Array<T>): T = items[Random.nextInt(items.size)]

    fun inRange(range: Bounds) = range.min + Random.nextFloat() * (range.max - range.min)
}

/** A span of x, min to max. */
class Bounds(var min: Float, var max: Float)
