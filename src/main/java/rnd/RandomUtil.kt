package rnd

import math.Interval
import kotlin.random.Random

object RandomUtil {
    private val lastPicks = HashMap<List<String>, String>()

    /** Like pick, but not the same item twice in a row from the same list. */
    fun pickVaried(items: Array<String>): String {
        val key = items.toList()
        val choices = if (items.size > 1) items.filter { it != lastPicks[key] } else key
        val item = choices[Random.nextInt(choices.size)]
        lastPicks[key] = item
        return item
    }

    fun <T> pick(items: Array<T>): T = items[Random.nextInt(items.size)]

    fun inInterval(range: Interval): Float = range(range.start, range.end)

    fun range(min: Float, max: Float): Float = min + Random.nextFloat() * (max - min)
}

/** Picks an item with a chance in proportion to its weight. */
class WeightedChoice<T>(private val items: Array<Pair<Float, T>>) {
    fun pick() = choose()

    fun choose(): T {
        var roll = Random.nextFloat() * items.sumOf { it.first.toDouble() }.toFloat()
        for ((weight, item) in items) {
            roll -= weight
            if (roll < 0) return item
        }
        return items.last().second
    }
}
