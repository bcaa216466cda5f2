package people

import actions.Action
import landscape.Landscape
import script.Route
import stage.AnimationScript
import village.grandpadog.Dog
import village2.BenchmarkNames

/** The dog's way home: into its kennel, where it lies down. */
class HomeRoute : Route(Dog.KENNEL_X, Landscape.Spot.ABOVE_ROAD) {
    override fun createAction(): Action = object : Action() {
        override fun execute() = AnimationScript("lie_down").start(getActor()) { finish() }
    }
}

object HumanMarker {
    /** The page the village shows while that person sits on the bench. */
    fun benchKey(human: BenchmarkNames) = BenchmarkNames.benchmarkName(human)
}
