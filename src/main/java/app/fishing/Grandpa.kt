package app.fishing

import audio.SoundPlayer
import character.Character
import geom.Offset
import stage.Arena
import village.interaction.Interaction
import village.script.RoutineScript

/** The grandpa. His daily routine walks the yard between his idle moments. */
class Grandpa(arena: Arena) : Character(arena, "grandpa") {
    private var interaction: Interaction? = null
    private val soundPlayer = SoundPlayer()
    /** The props he holds, by name: the track and slot they hang on. */
    val props = LinkedHashMap<String, Pair<Int, Int>>()

    fun getSoundPlayer() = soundPlayer

    fun attachProp(track: Int, slot: Int, name: String, skin: String?, x: Float, y: Float, offset: Offset, shift: Offset? = null, scale: Float = 1f) {
        props[name] = track to slot
    }

    fun removeProp(name: String) {
        props.remove(name)
    }

    fun clearProps() = props.clear()

    private var pseudoZ = Float.NaN

    /** A depth that puts him in front of or behind a prop he works at; NaN goes back to his own. */
    fun setPseudoZ(z: Float) {
        pseudoZ = z
    }

    override fun getDepth() = if (pseudoZ.isNaN()) worldZ else pseudoZ

    fun setInteraction(i: Interaction?) {
        interaction = i
    }

    override fun exitInteraction() {
        super.exitInteraction()
        interaction = null
    }

    override fun createRoutine() = RoutineScript(100f, 1500f, "idle", "look_around", "stretch")

    fun startDailyRoutine() = startRoutine()
}
