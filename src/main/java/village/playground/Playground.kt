package village.playground

import stage.ArenaPart
import stage.StageActor

/** The playground with its swing bar (swings and pull-ups). */
class Playground : ArenaPart() {
    private var swingBar: StageActor? = null

    fun getSwingBar(): StageActor = swingBar ?: StageActor(getArena(), "swing_bar").also {
        it.worldX = 1450f
        swingBar = it
        getArena().getContent().addChild(it)
    }
}
