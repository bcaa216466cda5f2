/*
 * Grazing animals start their grazing routine, which wanders between x 200 and 1500 with graze,
 * chew and look, and can be placed at a random x and facing. A cow is one 220 wide. Its script can
 * be switched to a UFO abduction.
 */
package village.cow

import math.Interval
import rnd.RandomUtil
import stage.Arena
import util.Direction
import village.script.ActorScript
import village.script.RoutineScript
import village.script.SceneScript

/** A grazing animal of the field and meadow. */
open class GrazingAnimal(arena: Arena, name: String, val width: Float) : character.Character(arena, name) {
    private var resting = false

    /** A new interval each time: callers narrow it. */
    fun getRange() = Interval(100f, 1600f)

    fun randomizePosition() {
        // The fresh 100..1600 interval is extended by minus half the width (110 for a cow), so the
        // animal's body stays inside it.
        worldX = RandomUtil.inInterval(getRange().apply { extend(-width / 2) })
        direction = Direction.random()
    }

    fun setResting(b: Boolean) {
        resting = b
    }

    fun isResting() = resting

    override fun createRoutine(): stage.StageScript = RoutineScript(200f, 1500f, "graze", "chew", "look")

    fun startGrazing() = startRoutine()
}

class Cow(arena: Arena) : GrazingAnimal(arena, "cow", 220f)

class CowScript : ActorScript() {
    fun setUfoMode(b: Boolean) {
        // False leaves the script unchanged.
        if (b) setOwn(ufo.UfoActivity("cowUfoAbduction"))
    }
}

class CowTestScript : SceneScript(null, "graze", "walk", "moo")
