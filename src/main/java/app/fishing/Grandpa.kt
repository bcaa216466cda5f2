package app.fishing

import character.Character
import stage.Arena
import village.interaction.Interaction
import village.script.RoutineScript

/** The grandpa. His daily routine walks the yard between his idle moments. */
class Grandpa(arena: Arena) : Character(arena, "grandpa") {
    private var interaction: Interaction? = null

    fun getInteraction() = interaction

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
