package probability

import kotlin.random.Random
import rnd.WeightedChoice

object Chance {
    @Suppress("UNCHECKED_CAST")
    fun <T> weighted(vararg items: Pair<Float, T>): T = WeightedChoice(items as Array<Pair<Float, T>>).choose()

    /** A whole number from min up to (not including) max. */
    fun between(min: Long, max: Long) = Random.nextLong(min, max)
}
