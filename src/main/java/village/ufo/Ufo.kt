package village.ufo

import character.Character
import stage.Arena
import village.script.SceneScript
import village.script.TripScript

/** The UFO; it visits now and then. */
class Ufo(arena: Arena) : Character(arena, "ufo") {
    override fun createRoutine() = TripScript(120000f, "ufo_arrive", "ufo_hover", "ufo_leave")

    fun startVisits() = startRoutine()
}

class UfoAlienScript : SceneScript(800f, "ufo_arrive", "alien_out", "alien_wave", "alien_in", "ufo_leave")

class UfoFlightScript : SceneScript(null, "ufo_arrive", "ufo_hover", "ufo_leave")
