package village.horse

import stage.Arena
import stage.StageScript
import village.cow.GrazingAnimal
import village.script.ActorScript
import village.script.SceneScript

class Horse(arena: Arena) : GrazingAnimal(arena, "horse", 260f) {
    /** Its own script, grazing while nothing is added to it. */
    override fun createRoutine(): StageScript {
        val grazing = super.createRoutine()
        return HorseScript().apply { setGrazing(grazing) }
    }

    fun getScript() = script

    fun cancelScript() = script?.cancel()

    fun startScript(s: StageScript, onFinish: (StageScript) -> Unit) = runScript(s) { onFinish(s) }
}

class HorseScript : ActorScript() {
    fun setGrazing(s: StageScript) = setUsual(s)
}

/** The horse pulls the cart across the village. */
class HorseCartScript : ActorScript() {
    fun setCartMode() = setMode("cart_harness", "cart_pull", "cart_unharness")
}

class HorseTestScript : SceneScript(null, "graze", "walk", "neigh")
