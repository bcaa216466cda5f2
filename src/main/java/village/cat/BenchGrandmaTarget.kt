/*
 * A bench walk target, enabled only while the "grandma_bench" activity is active, whose arrival
 * runs GrandmaBenchAction; init fixes its priority, position, X range and approach.
 */
package village.cat

import landscape.VillageLand
import pet.CatTarget
import scripting.Script
import stage.WalkTarget

class BenchGrandmaTarget(private val script: UserInteraction) : CatTarget(VillageLand.LevelId.BENCH) {

	init {
		setPriority(34)
		setLocationX(40f)
		setXRange(arrayOf(0f, 97.5f))
		setApproachDirection(1)
		setChoices(arrayOf(WalkTarget.Choice(1)))
		setSnapToTarget(true)
		setStopOnArrival(true)
	}

	override fun isEnabled(): Boolean {
		return script.getActivities().isActive("grandma_bench")
	}

	override fun createScript(): Script {
		return GrandmaBenchAction()
	}
}
