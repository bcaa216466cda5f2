/*
 * Builds the paired UFO and actor animation sequences of a visit, both reading the abducting flag
 * that onStart draws at random. Each side plays start, loop and then abduction or end, waiting
 * between steps. On abduction the UFO side also waits for the end signal, and the actor is hidden
 * and, if it is a cat, removed. Otherwise the actor runs a few units away while a looping LookAt
 * plays. Each side then releases its actor and finishes its command.
 */
package village.cat

import commands.Wait
import kotlin.random.Random
import motion.LookAt
import scripting.Script
import stage.Command
import stage.EndCommand
import stage.SkeletonActor
import ufo.AbductionScript
import ufo.Ufo
import ufo.UfoActivity
import ufo.UfoCommand
import util.Directions

/**
 * UFO visit with a cat, or with another actor (the cow, the dog, grandpa), which has no cat's scale,
 * abduction state or run. onStart decides with 50% chance whether the actor is actually taken.
 */
class UfoCatScript(ufo: Ufo, private val actor: SkeletonActor) : AbductionScript(ufo, actor) {
	/**
	 * Null for a non-cat actor, so each cat-only step is skipped.
	 */
	private val cat = actor as? Cat

	/**
	 * Its main actor must be a Cat, or the cast throws ClassCastException.
	 */
	class UfoCatActivity : UfoActivity("catUfoAbduction") {

		override fun createAbduction(): UfoCatScript {
			return UfoCatScript(getUfo(), getMainActor() as Cat)
		}
	}

	private var abducting: Boolean = false

	/**
	 * Resets the scale override to NaN, as onRunAway does, before the base disposal.
	 */
	override fun onDispose() {
		cat?.setScaleOverride(Float.NaN)
		super.onDispose()
	}

	override fun onStart() {
		getUfoActor().setDirection(actor.getDirection())
		abducting = Random.nextBoolean()
		if (abducting) {
			// A cat already marked as abducted fails this check with IllegalStateException.
			check(cat?.getAbductionState()?.getValue() != true)
			cat?.getAbductionState()?.setValue(true)
		}
	}

	override fun buildUfoScript(s: Command) {
		require(s is UfoCommand)
		val target = s.getActor()

		s.runCommand(Wait())

		s.addAction({ onSetupStart(it) })
		s.playAnimation(animationPath(target, "start"))
		s.runCommand(Wait())
		s.playAnimation(animationPath(target, "loop"))
		s.runCommand(Wait())
		s.playAnimation(animationPath(target, if (abducting) "abduction" else "end"))

		if (abducting) {
			s.runCommand(AbductionScript.WaitCommand("end", getEndSignal()))
		}
		s.addAction({ onSetupEnd(s, it) })
	}

	private fun onSetupStart(it: Script) {
		cat?.setScaleOverride(1f)
	}

	private fun onSetupEnd(o: Command, it: Script) {
		o.getActor().release()
		o.finish()
	}

	override fun buildCatScript(s: Command) {
		require(s is UfoActivity)
		val target = s.getActor()

		s.runCommand(Wait())
		s.playAnimation(animationPath(target, "start"))
		s.runCommand(Wait())
		s.playAnimation(animationPath(target, "loop"))
		s.runCommand(Wait())
		s.playAnimation(animationPath(target, if (abducting) "abduction" else "end"))

		if (abducting) {
			s.addAction({ onAbductionRun(it) })
			s.addCommand(EndCommand())
		} else {
			s.addAction({ onRunAway(target, it) })
			val warn = LookAt()
			warn.setLoop(true)
			s.runCommand(warn)
		}
		s.addAction({ onLeave(s, it) })
	}

	private fun onAbductionRun(it: Script) {
		cat?.setInteractive(false)
		cat?.setRemoved(true)
		actor.setVisible(false)
	}

	private fun onRunAway(target: SkeletonActor, it: Script) {
		actor.setDirection(Directions.opposite(target.getDirection()))
		cat?.setMoveMode("run")
		cat?.setAutoTurn(false)
		// Shifts by 6 units times the cat's scale in the new facing, so scale 0.5 moves 3 units;
		// non-cats use scale 1.
		actor.setWorldX(actor.getWorldX() + actor.getDirectionSign() * 6f * (cat?.getScale() ?: 1f))

		cat?.setScaleOverride(Float.NaN)
	}

	private fun onLeave(o: Command, it: Script) {
		o.getActor().release()
		o.finish()
	}

	/**
	 * Gives, for example, "scene/ufo/loop" for the actor's side and "abduction/" plus the actor's
	 * name plus "/loop" for the UFO's side.
	 */
	private fun animationPath(target: SkeletonActor, animation: String): String {
		val catPrefix: String
		// The UFO's side is named for the actor it visits.
		if (target is Ufo) {
			catPrefix = "abduction/${actor.getName()}"
		} else {
			catPrefix = "scene/ufo"
		}
		return "$catPrefix/$animation"
	}
}
