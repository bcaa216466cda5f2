/*
 * Drives one cat's wandering loop, where each selectNext call queues the next step: first an
 * interaction or a level-specific target, then a rare UFO abduction, then a fallback walk that may
 * pass through an intermediate target. walkTarget carries a chosen fallback across calls until the
 * target itself is queued. busy marks a grandma interaction so that onExit leaves the cat alone.
 * Grandma play and knit requests arrive through onActivityRequest, which clears the queue, pauses
 * the command processor and schedules a nested interaction script whose action unpauses it. The
 * "beware_road" listener added in doStart is removed in doFinish.
 */
package village.cat

import commands.Pause
import diagnostics.Log
import interactions.CatFight
import interactions.InteractionGrandmaCatKnit
import interactions.InteractionGrandmaCatPlay
import kotlin.random.Random
import landscape.VillageLand
import pet.ActivityCommand
import pet.CatBehavior
import pet.CatPose
import pet.CatTarget
import props.FreeWalk
import rs.core.MpLogger
import rs.core.p
import scripting.Script
import stage.EventDispatcher
import stage.Result
import stage.Stage
import stage.WalkTarget
import time.Clock
import ufo.Ufo
import util.Directions
import util.GlobalFlags

class CatWanderScript(cat: Cat? = null) : UserInteraction("CatWander"), EventDispatcher.EventListener<Any> {

	/**
	 * Fallback target kept between selectNext calls while an intermediate target is walked first;
	 * it is cleared when the target itself is queued, when a chosen script takes over, or on exit,
	 * and walkToTarget requires it to be null.
	 */
	private var walkTarget: WalkTarget? = null
	/**
	 * Set from beginInteraction until the queued endInteraction action runs; while it is true,
	 * onExit returns without hiding or moving the cat.
	 */
	private var busy: Boolean = false
	private val behavior: CatBehavior = CatBehavior(this)

	init {
		setRestartable(false)
		if (cat != null) setActor(cat)
	}

	override fun doFinish() {
		getActivities().removeListener(this)
	}

	override fun doStart() {
		getActivities().addListener("beware_road", this)
	}

	override fun selectNext() {
		// A cat that is off stage is placed again (start level, bench or tree) and may queue a
		// backyard turn before a new target is chosen.
		if (!getActor().isOnStage()) {
			resetCatPlacement()
			walkToBackyard()
		}

		// Target choice below depends on the level, so an undefined level aborts with
		// IllegalStateException.
		if (skeleton.getLevelId() == Stage.Level.undefined()) throw IllegalStateException("level undefined")

		val chosen = chooseScript()
		// An available interaction or level target wins; it is queued as an optional command and
		// discards any pending fallback target.
		if (chosen != null && chosen.isAvailable()) {
			walkTarget = null
			val command = ActivityCommand(chosen)
			command.setOptional(true)
			addCommand(command)
		} else if (Random.nextFloat() < getUfoState().getAbductionChance() * 0.1f
				&& villageState.canAbduct(skeleton)
				&& !getUfoState().isBusy()) {
			// Abduction has probability abductionChance × 0.1 per call (chance 0.5 gives 5%) and
			// needs the village to allow it and the UFO to be idle; the UFO activity is marked
			// started before the cat's part is queued.
			getUfoState().startActivity("catUfoAbduction")
			startUfoAbduction()
		} else {
			// Reuses a fallback chosen on an earlier call, so the cat keeps heading for it after
			// an intermediate stop.
			val target = walkTarget ?: chooseFallbackScript()
			walkTarget = target
			// An intermediate target may have to be reached first
			val nextAction = behavior.findIntermediateTarget(target)
			// With no intermediate stop the target is queued directly and forgotten, so the next
			// call picks afresh.
			if (nextAction == null) {
				walkTarget = null
				addCommand(ActivityCommand(target))
				return
			}
			addCommandThen(ActivityCommand(nextAction), { onIdle(it) })
		}
	}

	/**
	 * Acts only when the intermediate step was neither cancelled nor failed: 10% of the time it
	 * starts a fight with the second cat, otherwise it queues CatIdleScript.
	 */
	private fun onIdle(it: Script) {
		if (!it.cancelled && !it.isFailed()) {
			if (Random.nextFloat() < 0.1f) {
				beginCatFight()
			} else {
				addCommand(CatIdleScript())
			}
		}
	}

	/**
	 * In order: waits for the UFO's idle signal, stops the cat's current activity through restCat,
	 * then queues the UFO cat activity.
	 */
	fun startUfoAbduction() {
		runCommand(Pause(getUfoState().createIdleSignal()))
		addAction({ restCat(it) })
		addCommand(UfoCatScript.UfoCatActivity())
	}

	/**
	 * Returns REJECT while the cat is busy, ACCEPT for "cat_play_grandma" on the tree level or for
	 * "activity_knit" on the bench or while hidden, and PASS otherwise. On accept it clears the
	 * queue, sets busy and schedules endInteraction and the interaction runner, leaving the
	 * processor paused until that runner resumes it.
	 */
	override fun onActivityRequest(activityId: String): Result {
		if (skeleton.isBusy()) {
			return Result.REJECT
		} else if (activityId == "cat_play_grandma" && skeleton.getLevelId() === VillageLand.LevelId.TREE) {
			val play = villageState.getGrandma().getInteraction() as InteractionGrandmaCatPlay
			skeleton.startActivity(activityId)
			beginInteraction()
			addAction({ runGrandmaPlay(play, activityId, it) })
			getCommandProcessor().setPaused(true)
			return Result.ACCEPT
		} else if (activityId == "activity_knit" && (skeleton.getLevelId() === VillageLand.LevelId.BENCH || !skeleton.isVisible())) {
			p("cat before play knit, cat.levelId=" + skeleton.getLevelId() + ", cat.isVisible=" + skeleton.isVisible())
			// The knit flag stays set until runKnitInteraction clears it.
			GlobalFlags.setKnitting(true)
			val knit = villageState.getGrandma().getInteraction() as InteractionGrandmaCatKnit
			skeleton.startActivity(activityId)
			beginInteraction()
			addAction({ runKnitInteraction(knit, activityId, it) })
			getCommandProcessor().setPaused(true)
			getCommandProcessor().setInterruptible(false)
			return Result.ACCEPT
		}
		return Result.PASS
	}

	/**
	 * Always returns true; outside an interaction it hides the cat, drops the fallback target and
	 * walks the cat to the start level.
	 */
	override fun onExit(): Boolean {
		if (busy) {
			return true
		}
		catSkeleton.setVisible(false)
		walkTarget = null
		walkToTarget()
		return true
	}

	private fun walkToTarget() {
		val startLevel = villageState.getLandscape().getLayout().getStartLevel()
		val direction = catSkeleton.getDirection()

		// 10% of these walks go opposite to the cat's current facing.
		val targetDirection =
			if (Random.nextFloat() < 0.1f) Directions.opposite(catSkeleton.getDirection())
			else direction

		// Callers must clear walkTarget first; onExit does so just before calling.
		if (walkTarget != null) throw IllegalStateException("walkTarget is $walkTarget")
		walkTo(startLevel, targetDirection, { onWalkArrived() })
	}

	private fun onWalkArrived() {
		walkToBackyard()
	}

	/**
	 * Has effect only on the backyard level, where 10% of calls queue a CatStand.Turn with the
	 * cat's current direction.
	 */
	fun walkToBackyard() {
		if (level === VillageLand.LevelId.BACKYARD
				&& Random.nextFloat() < 0.1f
		) {
			addCommand(ActivityCommand(CatStand.Turn(skeleton.getDirection())))
		}
	}

	fun handleEvent(event: EventDispatcher.Event) {
		if (isLogEnabled() || getActor().isTraced()) {
			p("===${getMainActor().getName()}.onEvent(${event.getId()})")
		}

		when (event.getId()) {
			"beware_road" -> {
			}
		}
	}

	fun getUfoState(): Ufo {
		return villageState.getUfo()
	}

	// The second cat of the village
	private fun otherCat(): Cat {
		return villageState.getSecondCat()
	}

	/**
	 * Puts the cat on stage and makes it visible, with a random direction of 1 or 2, at the start
	 * level; a placed full milk bowl or an active grandma bench moves it to the bench, otherwise
	 * active fishing puts it on the tree facing direction 2.
	 */
	fun resetCatPlacement() {
		val cat = catSkeleton
		if (!cat.isOnStage()) {
			addActorToStage()
		}
		cat.setVisible(true)
		cat.setDirection(if (!Random.nextBoolean()) 2 else 1)
		cat.setLevelId(villageState.getLandscape().getLayout().getStartLevel())

		val milkBowl = villageState.getMilkBowl()
		if (milkBowl.isPlaced() && milkBowl.isFull()
				|| getScene().getActivityTracker().isActive("grandma_bench")
		) {
			cat.setLevelId(VillageLand.LevelId.BENCH)
		} else if (getScene().getActivityTracker().isActive("fishing")) {
			cat.setDirection(2)
			cat.setLevelId(VillageLand.LevelId.TREE)
		}
		// Starts at the level edge opposite its facing, with Z read from the track at that X.
		cat.setWorldX(cat.getEdgeX(Directions.opposite(cat.getDirection())))
		cat.setWorldZ(cat.getTrack().getZ(cat.getWorldX()))
	}

	/**
	 * An interaction registered under this cat's name takes precedence; on the bench pickTarget
	 * decides even when it returns null, and on the tree fishing is offered only when available.
	 */
	private fun chooseScript(): WalkTarget? {
		val interaction = villageState.getInteractions().findForActor(getMainActor().getName())
		if (interaction != null) {
			return CatInteraction.Hold(skeleton, interaction)
		}
		if (level === VillageLand.LevelId.BENCH) {
			return pickTarget()
		}

		if (level === VillageLand.LevelId.TREE) {
			val fishing: WalkTarget = TreeFishingTarget(this)
			if (fishing.isAvailable()) {
				return fishing
			}
		}

		return null
	}

	/**
	 * Each choice passes a random gate: in the backyard a 20% chance to approach the village, on
	 * the tree a 20% chance to go to the tree unless it is being shaken, then a 50% chance for
	 * resetTarget; FreeWalk is the last resort.
	 */
	private fun chooseFallbackScript(): WalkTarget {
		if (skeleton.getLevelId() === VillageLand.LevelId.BACKYARD) {
			val approachVillage: WalkTarget = BackyardWalk.Approach()
			// The approach must lie ahead: with target X 50, cat X 20 and direction sign +1, (50 −
			// 20) × 1 = 30 > 0.
			if ((approachVillage.getTargetX() - skeleton.getWorldX()) * Directions.sign(skeleton.getDirection()) > 0f
					&& Random.nextFloat() < 0.2f) {
				return approachVillage
			}
		}
		if (skeleton.getLevelId() === VillageLand.LevelId.TREE) {
			val tree: WalkTarget = TreeTarget(this)

			if (!getActivities().isActive("tree_shake")
					&& Random.nextFloat() < 0.2f
					&& tree.isReachableBy(getActor())) {
				return tree
			}
		}

		if (Random.nextFloat() < 0.5f) {
			val resetPos = resetTarget()
			if (resetPos != null) {
				return resetPos
			}
		}
		return FreeWalk()
	}

	/**
	 * Checks in order: a full milk bowl if available; the grandma bench once 10 to 99 seconds have
	 * passed since the last bench visit; a non-full bowl after 30 to 59 seconds since the last
	 * milk. nextInt excludes its upper bound, so nextInt(10, 100) × 1000 gives 10000 to 99000 ms.
	 */
	private fun pickTarget(): CatTarget? {
		val milkBowlInfo = villageState.getMilkBowl()
		if (getActivities().isActive("milk_bowl") && milkBowlInfo.isFull()) {
			val milkBowl = MilkBowlTarget(this)
			if (milkBowl.isAvailable()) {
				return milkBowl
			}
		}
		if (getActivities().isActive("grandma_bench")
				&& Clock.now() - villageState.getCatStats().getLastGrandmaBenchTime() > Random.nextInt(10, 100) * 1000L
		) {
			return BenchGrandmaTarget(this)
		}
		if (getActivities().isActive("milk_bowl")
				&& !milkBowlInfo.isFull()
				&& Clock.now() - villageState.getCatStats().getLastMilkTime() > Random.nextInt(30, 60) * 1000L
		) {
			return MilkBowlTarget(this)
		}
		return null
	}

	/**
	 * Waits for the second cat's idle signal before playCatFight runs.
	 */
	fun beginCatFight() {
		runCommand(Pause(otherCat().createIdleSignal()))
		addAction({ playCatFight(it) })
	}

	/**
	 * Cancels the second cat's scripts, queues this cat's side of the fight, then places the
	 * second cat facing opposite the fight direction at this cat's edge, black, running the other
	 * side; shouldRest(1) decides whether both sides rest and whether this cat sits first.
	 */
	private fun playCatFight(it: Script) {
		val cat1 = otherCat()
		cat1.cancelScripts()
		val fight = CatFight(skeleton, cat1)
		val runTwoCats = shouldRest(1)

		if (runTwoCats) {
			skeleton.halt()
			skeleton.setPose(CatPose.SIT)
		}

		cat1.startActivity("cat_fight")
		// In MpLogger.rd mode, an activity unchanged after starting "cat_fight" is treated as a
		// broken state.
		if (MpLogger.rd && cat1.getCurrentActivity() == cat1.getPreviousActivity()) {
			throw IllegalStateException("cat2 activity state broken")
		}

		p("Before go to interaction.TargetCat1(), cat.levelId=" + skeleton.getLevelId() + ", target.levelId=" + fight.TargetCat1())
		// The fight command is expected to be alone in the queue; a non-empty queue is only
		// logged, not cleared.
		if (!getCommandProcessor().isEmpty()) {
			Log.error("no commands must be on stack here")
		}
		val catCat1 = ActivityCommand(fight.TargetCat1())
		catCat1.setOwner(getOwner())
		catCat1.setActivityId("cat_fight")
		catCat1.setRest(runTwoCats)
		addCommand(catCat1)

		cat1.setLevelId(fight.getLevelId())
		cat1.setDirection(Directions.opposite(fight.getDirection()))
		cat1.setWorldX(skeleton.getEdgeX(Directions.opposite(cat1.getDirection())))
		cat1.setColor("black")
		cat1.halt()
		cat1.runScript(ActivityCommand(fight.TargetCat2()).also {
			it.setActivityId(getActivityId())
			it.setRest(runTwoCats)
		})
	}

	/**
	 * Empties the queue so the interaction starts clean, and schedules endInteraction to reset
	 * busy.
	 */
	private fun beginInteraction() {
		clearCommands()
		busy = true
		addAction({ endInteraction(it) })
	}

	private fun endInteraction(it: Script) {
		busy = false
	}

	/**
	 * Resumes the processor. A cat hidden when the request arrived is shown on the bench, facing
	 * direction 2, at its edge for direction 1. Leftover commands are logged with their
	 * descriptions and the cat's scripts are reset before the knit script runs nested under ackId.
	 */
	private fun runKnitInteraction(knit: InteractionGrandmaCatKnit, ackId: String, it: Script) {
		getCommandProcessor().setPaused(false)
		if (!skeleton.isVisible()) {
			skeleton.setLevelId(VillageLand.LevelId.BENCH)
			skeleton.setDirection(2)
			skeleton.setWorldX(skeleton.getEdgeX(1))
			skeleton.setVisible(true)
		}
		GlobalFlags.setKnitting(false)
		val cmds = getCommandProcessor()
		if (!cmds.isEmpty()) {
			val cmdsList = ArrayList<Any?>()
			for (kid in cmds.getCommands()) {
				cmdsList.add(kid.describe())
			}
			Log.setParam("commands", cmdsList.joinToString(", "))
			Log.error("CommandProcessor is not empty")
			skeleton.resetScripts()
		}

		val straightScript = ActivityCommand(knit.knitScript())
		straightScript.setActivityId(ackId)
		runNested(straightScript)
	}

	/**
	 * Throws IllegalStateException if the cat is no longer on the tree level when this action
	 * runs.
	 */
	private fun runGrandmaPlay(play: InteractionGrandmaCatPlay, ackId: String, it: Script) {
		getCommandProcessor().setPaused(false)
		check(skeleton.getLevelId() === VillageLand.LevelId.TREE)
		val straightScript = ActivityCommand(play.playScript())
		straightScript.setActivityId(ackId)
		runNested(straightScript)
	}

	fun scheduleReappear() {
		addAction({ finishWalk(it) })
	}

	private fun finishWalk(it: Script) {
		reappear()
	}

	/**
	 * Half the time the cat respawns directly at the start level; otherwise it goes through
	 * resetCatPlacement, which may choose the bench or tree, and then walkToBackyard.
	 */
	private fun reappear() {
		if (Random.nextFloat() < 0.5f) {
			catSkeleton.setLevelId(getLand().getLayout().getStartLevel())
			catSkeleton.spawn()
			return
		}
		resetCatPlacement()
		walkToBackyard()
	}

	/**
	 * Receives the "beware_road" subscription; a value that is not an EventDispatcher.Event throws
	 * ClassCastException.
	 */
	override fun onEvent(value: Any) {
		handleEvent(value as EventDispatcher.Event)
	}

	private fun restCat(it: Script) {
		skeleton.stopActivity()
	}

}
