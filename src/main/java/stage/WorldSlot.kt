package stage

import village2.PathBuilder

/** A place in the village's depth where an actor moves: the road in front, the backyard behind. */
class WorldSlot(private val z: Float) {
    enum class Kind {
        NONE, ROAD, BACKYARD;

        companion object {
            fun none() = NONE
        }
    }

    fun worldZ() = z

    /** The village's slots by kind. */
    class Slots {
        fun find(kind: Kind) = WorldSlot(PathBuilder.GROUND_Z + when (kind) {
            Kind.ROAD -> ROAD_DZ
            Kind.BACKYARD -> BACKYARD_DZ
            Kind.NONE -> 0f
        })
    }

    companion object {
        const val ROAD_DZ = 100f
        const val BACKYARD_DZ = -200f
    }
}
