package props

import stage.WalkTarget

/** A walk to anywhere in the village. */
class FreeWalk : WalkTarget() {
    private val x = MIN_X + Math.random().toFloat() * (MAX_X - MIN_X)

    override fun getTargetX() = x

    companion object {
        const val MIN_X = 100f
        const val MAX_X = 1600f
    }
}

/** Grandma's milk bowl by the bench: placed, filled, and held by one cat at a time. */
class MilkBowl {
    private var placed = false
    private var full = false
    private var occupied = false

    /** Puts the bowl out full. */
    fun fill() {
        placed = true
        full = true
    }

    fun empty() {
        full = false
    }

    fun isPlaced() = placed

    fun isFull() = full

    fun isOccupied() = occupied

    fun setOccupied(b: Boolean) {
        occupied = b
    }

    companion object {
        /** Its x on the bench level. */
        fun defaultX() = 60f
    }
}
