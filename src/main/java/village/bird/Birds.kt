package village.bird

import stage.ArenaPart
import stage.StageActor
import village.script.VisitScript

/** Small birds that land in the yard. */
class Birds : ArenaPart() {
    /** The bird is not added to the content; the caller adds it once loaded. */
    fun createBird(name: String) = StageActor(getArena(), name)
}

class BirdScript : VisitScript("peck", 5000f)
