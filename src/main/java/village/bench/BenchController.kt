package village.bench

import village2.BenchmarkNames as VillagerKind

/** Who sits on the village bench; made per attach over the landscape's model. */
class BenchController(val model: Any) {
    init {
        shared = this
    }

    /** Each one's seat along the bench, grandpa's first. */
    fun getSeatPositions(): Map<VillagerKind, Float> = VillagerKind.entries.associateWith { SEAT_X + it.ordinal * SEAT_STEP }

    companion object {
        /** The bench's first seat and the step to the next, in the village's x. */
        const val SEAT_X = 560f
        const val SEAT_STEP = 40f

        /** The bench of the village on show: the last one attached. */
        lateinit var shared: BenchController
            private set
    }
}
