package script

import actions.Action
import landscape.Landscape

/** A way the dog takes: to x on a spot, where it does the route's action. */
open class Route(private val x: Float, private val spot: Landscape.Spot) {
    /** A step of a route, by the number of the place on it. */
    class Step(val place: Int)

    open fun getX() = x

    fun getSpot() = spot

    open fun createAction(): Action = Action()

    open fun isEnabled() = true

    fun isActive() = isEnabled()
}
