package benches

import village2.BenchmarkNames

/** Where each person sits on the bench, from its left end. */
object BenchLayout {
    fun seatOffsets(): Map<BenchmarkNames, Float> = mapOf(BenchmarkNames.GRANDPA to 30f, BenchmarkNames.GRANDMA to 70f)
}
