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
 * UFO visit with a cat. onStart decides with 50% chance whether the cat is actually taken.
 */
class UfoCatScript(ufo: Ufo, private val cat: Cat) : AbductionScript(ufo, cat) {

	class UfoCatActivity : UfoActivity("catUfoAbduction") {

		override fun createAbduction(): UfoCatScript {
			return UfoCatScript(getUfo(), getMainActor() as Cat)
		}
	}

	private var abducting: Boolean = false

	override fun onDispose() {
		// NaN drops the 1f override set in onSetupStart.
		cat.setScaleOverride(Float.NaN)
		super.onDispose()
	}

	override fun onStart() {
		getUfoActor().setDirection(cat.getDirection())
		abducting = Random.nextBoolean()
		if (abducting) {
			// An already abducted cat must not be taken again; check throws.
			check(!cat.getAbductionState().getValue())
			cat.getAbductionState().setValue(true)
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
		// Both sides play the same start, loop and end steps with waits between, so they stay in
		// step.
		s.playAnimation(animationPath(target, if (abducting) "abduction" else "end"))

		if (abducting) {
			// The UFO waits for the end signal only when the cat is taken.
			s.runCommand(AbductionScript.WaitCommand("end", getEndSignal()))
		}
		s.addAction({ onSetupEnd(s, it) })
	}

	private fun onSetupStart(it: Script) {
		cat.setScaleOverride(1f)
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
		// The taken cat is removed, hidden and made non-interactive.
		cat.setInteractive(false)
		cat.setRemoved(true)
		cat.setVisible(false)
	}

	private fun onRunAway(target: SkeletonActor, it: Script) {
		cat.setDirection(Directions.opposite(target.getDirection()))
		cat.setMoveMode("run")
		cat.setAutoTurn(false)
		// The cat jumps ahead 6 units times its scale; for example, scale 0.5 gives 3.
		cat.setWorldX(cat.getWorldX() + cat.getDirectionSign() * 6f * cat.getScale())

		cat.setScaleOverride(Float.NaN)
	}

	private fun onLeave(o: Command, it: Script) {
		o.getActor().release()
		o.finish()
	}

	private fun animationPath(target: SkeletonActor, animation: String): String {
		val catPrefix: String
		// The prefix depends on the actor type; any other actor throws.
		if (target is Ufo) {
			catPrefix = "abduction/cat"
		} else if (target is Cat) {
			catPrefix = "scene/ufo"
		} else {
			throw IllegalStateException("Unexpected actor ${target.getName()}")
		}
		return "$catPrefix/$animation"
	}

	companion object {
	}
}
