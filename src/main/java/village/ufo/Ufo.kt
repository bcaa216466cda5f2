package village.ufo

import character.Character
import stage.AnimationScript
import stage.Arena
import stage.StateSignal
import village2.Timeout
import village.script.SceneScript
import village.script.TripScript

/** The UFO; it visits now and then. */
class Ufo(arena: Arena) : Character(arena, "ufo") {
    override fun createRoutine() = TripScript(120000f, "ufo_arrive", "ufo_hover", "ufo_leave")

    fun startVisits() = startRoutine()

    /** A tenth of it is the chance, at each of a pet's choices, that the UFO comes for the pet. */
    var abductionRate = 0.5f

    fun getAbductionChance() = abductionRate

    val isBusy: Boolean
        @JvmName("isBusyProp") get() = isBusy()

    /** Comes for an activity (an abduction): the visits stop and the UFO flies in; idle once there. */
    override fun startActivity(id: String) {
        super.startActivity(id)
        runScript(AnimationScript("ufo_arrive"))
        // A pet whose script was stopped before its side began never lets the UFO go: it flies on.
        Timeout(WAIT_MS) { if (isBusy() && script?.isRunning != true) release() }.start()
    }

    fun playActivity(id: String) = startActivity(id)

    fun getActivity() = abductionRate

    fun isLocked() = isBusy()

    fun lock(id: String) = startActivity(id)

    fun loadAsync() = requestLoad()

    /** Holds once the UFO has let go of the abducted pet. */
    fun takeOff() = StateSignal { !isBusy() }

    override fun release() {
        super.release()
        if (script?.isRunning != true) onIdle()
    }

    companion object {
        const val WAIT_MS = 10000f
    }

    /** Its visits go on once the activity is over. */
    override fun onIdle() {
        if (!isBusy()) super.onIdle()
    }
}

class UfoAlienScript : SceneScript(800f, "ufo_arrive", "alien_out", "alien_wave", "alien_in", "ufo_leave")

class UfoFlightScript : SceneScript(null, "ufo_arrive", "ufo_hover", "ufo_leave")
