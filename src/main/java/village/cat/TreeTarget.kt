/*
 * Tree-level target that is always enabled and runs TreeAction, located at X −3 within the range
 * −132 to −10, with two approach choices.
 */
package village.cat

import landscape.VillageLand
import pet.CatTarget
import scripting.Script
import stage.WalkTarget

class TreeTarget(private val script: UserInteraction) : CatTarget(VillageLand.LevelId.TREE) {

	init {
		setPriority(8)
		setLocationX(-13.0f + 10)
		setXRange(arrayOf(-142f + 10, -20f + 10))
		setChoices(arrayOf(WalkTarget.Choice(1, 2), WalkTarget.Choice(2, 1)))
		setSnapToTarget(true)
		setStopOnArrival(true)
	}

	override fun isEnabled(): Boolean {
		return true
	}

	override fun createScript(): Script {
		return TreeAction()
	}

}
