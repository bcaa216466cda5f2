package ufo

import stage.Command
import stage.SkeletonActor
import stage.StateSignal
import stage.WaitFor
import village2.VillageArena

/** The village's UFO under the name the pets' scripts use. */
typealias Ufo = village.ufo.Ufo

/**
 * A UFO visit with one animal: the UFO runs its side (UfoCommand) while the animal's activity runs
 * the other; the taken animal's side sets the end signal (EndCommand).
 */
open class AbductionScript(private val ufo: Ufo, private val actor: SkeletonActor) {
    private val endSignal = StateSignal()

    class WaitCommand(val name: String, signal: StateSignal) : WaitFor(signal)

    fun getUfoActor() = ufo

    fun getEndSignal() = endSignal

    open fun onStart() {}

    open fun buildUfoScript(s: Command) {}

    open fun buildCatScript(s: Command) {}

    open fun onDispose() {}
}

/** The UFO's side of a visit. */
class UfoCommand : Command()

/** The animal's side of a UFO visit, run in its command queue; it starts the UFO's side too. */
abstract class UfoActivity(private val activityId: String) : Command() {
    private var abduction: AbductionScript? = null
    private var ufoSide: UfoCommand? = null

    abstract fun createAbduction(): AbductionScript

    fun getAbduction() = abduction

    fun getUfo(): Ufo = (getActor().arena as VillageArena).ufo

    override fun doStart() {
        val a = createAbduction()
        abduction = a
        getActor().startActivity(activityId)
        a.onStart()
        val side = UfoCommand()
        ufoSide = side
        side.setActor(getUfo())
        a.buildUfoScript(side)
        getUfo().runScript(side)
        a.buildCatScript(this)
    }

    override fun doFinish() {
        abduction?.onDispose()
    }

    /** A stopped visit stops the UFO's side too, and the UFO flies on. */
    override fun doCancel() {
        super.doCancel()
        abduction?.onDispose()
        ufoSide?.let {
            it.cancel()
            getUfo().release()
        }
    }
}
