package village.mouse

import stage.ArenaPart
import stage.StageActor
import village.script.VisitScript

class Mice : ArenaPart() {
    class Hole(val x: Float)

    private val hole = Hole(680f)

    fun getHole() = hole
}

class Mouse(mice: Mice) : StageActor(mice.getArena(), "mouse")

/** The mouse runs out of its hole and back in. */
class MouseScript(hole: Mice.Hole) : VisitScript("sniff", 2000f) {
    init {
        doOnStart { getActor().worldX = hole.x }
    }
}
