package random

import kotlin.random.Random

object RandomRoll {
    fun nextFloat() = Random.nextFloat()

    fun nextInt(n: Int) = Random.nextInt(n)

    /** From min up to (not including) max. */
    fun nextIntBetween(min: Int, max: Int) = Random.nextInt(min, max)
}
