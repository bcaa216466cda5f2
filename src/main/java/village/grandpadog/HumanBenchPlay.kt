/*
 * Describes a flipped bench action for one named human at BENCH, enabled while that human's bench
 * key is in the pages, and producing HumanPlayingState for that human.
 */
package village.grandpadog

import actions.Action
import benches.BenchLayout
import landscape.Landscape.Spot
import village2.BenchmarkNames
import people.HumanMarker
import pets.BenchPlayAction
import script.Route

class HumanBenchPlay (private val human: BenchmarkNames, private val script: VillageScript
    ) : BenchPlayAction( Spot.BENCH ) {
    init {
        setOrder(34)
        setHeight(50f)
        setRange(arrayOf(0f, computeRange(human)))
        setPriority(1)
        setSteps(arrayOf(Route.Step(1)))
        setFlipped(true)
        setVisible( true )
    }

    /**
     * The range end is the seat offset plus 18, so an offset of 30 gives 0..48; getValue throws
     * when the human has no entry.
     */
    private fun computeRange( human: BenchmarkNames ):Float {
        return BenchLayout.seatOffsets().getValue(human) + 18
    }

    override fun isEnabled(): Boolean {
        return  script.pages.has( HumanMarker.benchKey(human))
    }

    override fun createAction(): Action {
        return HumanPlayingState(human)
    }
}
