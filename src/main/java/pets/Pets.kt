package pets

import landscape.Landscape
import script.Route
import stage.AnimationScript
import stage.Command
import stage.StageScript
import village.grandpadog.Dog
import village.grandpadog.VillageScript
import village.motion.WalkToScript
import kotlin.random.Random

/** The dog takes the route: to its spot and x, then the route's action. Urgent walks run. */
class Walk(private val route: Route) : Command() {
    private var urgent = false

    fun setUrgent(b: Boolean) {
        urgent = b
    }

    override fun doStart() {
        (getActor() as? Dog)?.setSpot(route.getSpot())
        addCommand(WalkToScript(route.getX()).apply { setFast(urgent) })
        addCommand(route.createAction())
    }
}

/** A play of the dog by the bench: a route to a place in its range there. */
open class BenchPlayAction(spot: Landscape.Spot) : Route(spot.x, spot) {
    private var order = 0
    private var height = 0f
    private var range = arrayOf(0f, 0f)
    private var flipped = false
    private var visible = true
    private var priority = 0
    private var steps = arrayOf<Route.Step>()

    fun setOrder(o: Int) {
        order = o
    }

    fun setHeight(h: Float) {
        height = h
    }

    fun setRange(r: Array<Float>) {
        range = r
    }

    /** A flipped range is counted leftwards from the spot. */
    fun setFlipped(b: Boolean) {
        flipped = b
    }

    fun setVisible(b: Boolean) {
        visible = b
    }

    fun setPriority(p: Int) {
        priority = p
    }

    fun setSteps(s: Array<Route.Step>) {
        steps = s
    }

    override fun getX(): Float {
        val offset = range[0] + Random.nextFloat() * (range[1] - range[0])
        return super.getX() + if (flipped) -offset else offset
    }
}

/** Picks, now and then, a place on the idle route where the dog rests a while. */
class IdleSelector(private val script: VillageScript) {
    fun select(route: Route): Route? = if (Random.nextFloat() < REST_CHANCE) Route(route.getX(), route.getSpot()) else null

    companion object {
        const val REST_CHANCE = 0.3f
    }
}

class PetScript {
    /** The dog stands and waits a moment. */
    class Wait : AnimationScript("stand")
}
