package ufo

import stage.Command
import stage.SkeletonActor
import stage.StateSignal
import stage.WaitFor
import village2.VillageArena

/** The village's UFO under the name the pets' scripts use. */
typealias Ufo = village.ufo.Ufo

/**
 * A UFO visit with one actor: the UFO runs its side (UfoCommand) while the actor's activity runs
 * the other; the taken actor's side sets the end signal (EndCommand).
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

/**
 * The actor's side of a UFO visit (the cat's, the cow's, the dog's, grandpa's), run in its command
 * queue; it starts the UFO's side too once the UFO is there. A command calls the UFO here; a routine
 * has called it already.
 */
open class UfoActivity(private val activityId: String) : Command() {
    private var abduction: AbductionScript? = null
    private var ufoSide: UfoCommand? = null

    /** Every actor's visit is the cat's (UfoCatScript). */
    open fun createAbduction(): AbductionScript = village.cat.UfoCatScript(getUfo(), getMainActor())

    fun getAbduction() = abduction

    fun getUfo(): Ufo = (getActor().arena as VillageArena).ufo

    override fun doStart() {
        // The UFO comes over the actor.
        getUfo().worldX = getActor().worldX
        if (getUfo().getCurrentActivity() != activityId) getUfo().startActivity(activityId)
        runCommand(WaitFor(getUfo().createIdleSignal()))
        addAction { begin() }
    }

    private fun begin() {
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
