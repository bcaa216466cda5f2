/*
 * Two flying visitors built the same way: each routine waits 180000 ms, plays its one flying
 * animation as a pass, then waits again; startFlights begins it.
 */
package village.witch

import character.Character
import stage.Arena
import village.script.SceneScript
import village.script.TripScript

class Yaga(arena: Arena) : Character(arena, "yaga") {
    override fun createRoutine() = TripScript(180000f, "mortar_fly")

    fun startFlights() = startRoutine()
}

class Witch(arena: Arena) : Character(arena, "witch") {
    override fun createRoutine() = TripScript(180000f, "broom_fly")

    fun startFlights() = startRoutine()
}

/**
 * A null x plays the scene where the actor already stands.
 */
class YagaScript : SceneScript(null, "mortar_fly", "mortar_turn", "mortar_fly")

class WitchScript : SceneScript(null, "broom_fly", "broom_loop", "broom_fly")
