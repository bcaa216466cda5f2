package interactions

import landscape.VillageLand
import script.Route
import stage.AnimationsScript
import stage.StageScript
import stage.WalkTarget
import village.cat.Cat

/** Grandma's knitting as the cat joins it. */
interface InteractionGrandmaCatKnit {
    fun knitScript(): StageScript
}

/** Grandma's play with the cat as the cat joins it. */
interface InteractionGrandmaCatPlay {
    fun playScript(): StageScript
}

/** A game grandpa plays with the dog: where the dog runs and what it plays there. */
interface InteractionGrandpaDogPlay {
    fun dogRoute(): Route
}

/** Two cats fight where the first one stands, facing each other. */
class CatFight(private val cat: Cat, private val cat2: Cat) {
    private val levelId = cat.getLevelId() as? VillageLand.LevelId
    private val x = cat.getWorldX()
    private val direction = cat.getDirection()

    fun getLevelId() = levelId ?: VillageLand.LevelId.BACKYARD

    fun getDirection() = direction

    inner class TargetCat1 : WalkTarget(levelId) {
        override fun getTargetX() = x

        override fun createScript(): StageScript = AnimationsScript("fight_hiss", "fight_jump")

        override fun toString() = "TargetCat1(${getLevelId()})"
    }

    inner class TargetCat2 : WalkTarget(levelId) {
        override fun getTargetX() = x + (if (direction == 1) 1 else -1) * GAP

        override fun createScript(): StageScript = AnimationsScript("fight_hiss", "fight_run")
    }

    companion object {
        const val GAP = 60f
    }
}
