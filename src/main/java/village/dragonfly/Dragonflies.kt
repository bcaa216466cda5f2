/*
 * Each dragonfly is created at x 1100 in the pond part's arena, and its visit script flies.
 */
package village.dragonfly

import stage.ArenaPart
import stage.StageActor
import village.script.VisitScript

/** Dragonflies over the pond. */
class Dragonflies : ArenaPart()

class Dragonfly(dragonflies: Dragonflies) : StageActor(dragonflies.getArena(), "dragonfly") {
    init {
        worldX = 1100f
    }
}

class DragonflyScript : VisitScript("fly", 5000f)
