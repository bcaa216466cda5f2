/*
 * Tree-level fishing target, enabled only while the "fishing" activity is active, that runs
 * FishingAction; in winter its location moves from −10 to −42 and its lower X bound rises from
 * −140 to −130.
 */
package village.cat

import landscape.VillageLand
import pet.CatTarget
import scripting.Script
import stage.WalkTarget

class TreeFishingTarget(private val script: UserInteraction) : CatTarget(VillageLand.LevelId.TREE) {

	init {
		val season = script.getView().getContext().model.seasonInfo.getSeasonId()
		setPriority(18)
		setLocationX(if (season == "winter") -42.0f else -10.0f)
		setXRange(if (season == "winter")
			  arrayOf(-140f + 10, 0f)
		  else arrayOf(-140f, 0f))
		setApproachDirection(2)
		setChoices(arrayOf(WalkTarget.Choice(1)))
		setSnapToTarget(true)
		setStopOnArrival(true)
	}

	override fun isEnabled(): Boolean {
		return script.getActivities().isActive("fishing")
	}

	override fun createScript(): Script {
		return FishingAction()
	}
}
