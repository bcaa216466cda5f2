package village.horse

import stage.Arena
import village.cow.GrazingAnimal
import village.script.ActorScript
import village.script.SceneScript

class Horse(arena: Arena) : GrazingAnimal(arena, "horse", 260f)

class HorseScript : ActorScript()

/** The horse pulls the cart across the village. */
class HorseCartScript : ActorScript() {
    fun setCartMode() = setMode("cart_harness", "cart_pull", "cart_unharness")
}

class HorseTestScript : SceneScript(null, "graze", "walk", "neigh")
