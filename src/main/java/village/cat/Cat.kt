package village.cat

import character.Character
import stage.Arena
import village.ground.VillageGround
import village.script.ActorScript
import village.script.RoutineScript
import village.script.ScenePart
import village.script.SceneScript

/** A cat. It wanders the yard; grandma's play is taken only up on the tree. */
class Cat(arena: Arena) : Character(arena, "cat") {
    override fun createRoutine() = RoutineScript(100f, 1600f, "sit", "wash", "stretch")

    fun startWandering() = startRoutine()

    override fun canInteract(name: String): Boolean =
        super.canInteract(name) && (name != "cat_play_grandma" || getLayer() == VillageGround.Layer.TREE)
}

/** The cat's script: its steps, a fight with the second cat, the UFO, or its wandering when made for a cat. */
class CatScript() : ActorScript() {
    constructor(cat: Cat) : this() {
        setActor(cat)
        setUsual(cat.createRoutine())
    }

    fun setFight() = setMode("fight_hiss", "fight_jump", "fight_run")

    fun setUfoMode() = setMode("ufo_look", "ufo_lift", "ufo_drop")
}

class CatTestScript : SceneScript(null, "sit", "walk", "wash")

class CatBootsScene {
    /** Walks across the yard in boots, to the side the direction gives. */
    class Walk(private val direction: Int) : ScenePart("boots_on", "boots_walk", "boots_off") {
        override fun getX(): Float = if (direction == 1) 1500f else 200f
    }
}

class CatRoofScene {
    class Climb : ScenePart("roof_climb", "roof_sit", "roof_down") {
        override fun getX(): Float = 420f
    }
}
