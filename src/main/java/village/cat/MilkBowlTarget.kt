/*
 * Bench target for the milk bowl, enabled only while the bowl is placed and not occupied, that
 * runs MilkBowlAction on arrival; it is exclusive, has priority 2 and offers three approach
 * choices.
 */
package village.cat

import landscape.VillageLand
import pet.CatTarget
import props.MilkBowl
import scripting.Script
import stage.WalkTarget

class MilkBowlTarget(private val script: UserInteraction) : CatTarget(VillageLand.LevelId.BENCH) {

	init {
		setPriority(2)
		setLocationX(MilkBowl.defaultX())
		setXRange(arrayOf(2f, 78f))
		setChoices(arrayOf(WalkTarget.Choice(1), WalkTarget.Choice(2), WalkTarget.Choice(3, 2)))
		setSnapToTarget(true)
		setStopOnArrival(true)
		setExclusive(true)
	}

	override fun isEnabled(): Boolean {
		return milkBowl.isPlaced() && !milkBowl.isOccupied()
	}

	/**
	 * Read on each isEnabled call, so the bowl's current state is used.
	 */
	private val milkBowl: MilkBowl get() = script.villageState.getMilkBowl()

	override fun createScript(): Script {
		return MilkBowlAction()
	}

	override fun toString(): String {
		return "TargetCatMilkBowl"
	}
}
