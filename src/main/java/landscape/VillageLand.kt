package landscape

import stage.Stage

/** The village as its pets see it: levels the cat moves on, and where it comes in. */
class VillageLand {
    /** A level's x values are counted from its origin in the village; z is the depth of its path. */
    enum class LevelId(val originX: Float, val z: Float) : Stage.Level {
        TREE(1100f, 1150f), BENCH(560f, 1200f), BACKYARD(300f, 1100f)
    }

    class Layout {
        fun getStartLevel() = LevelId.BACKYARD
    }

    private val layout = Layout()

    fun getLayout() = layout
}

/** The places the dog goes to. */
class Landscape {
    enum class Spot(val x: Float) {
        ABOVE_ROAD(700f), TREE(1100f), BACKYARD(300f), BENCH(560f)
    }
}
