package interaction

import interactions.InteractionGrandmaCatKnit
import stage.AnimationsScript
import stage.StageScript
import village.cat.Cat
import village.grandma.Grandma
import village.interaction.Interaction
import village.motion.WalkToScript

/**
 * Grandma knits on her seat and the cat she calls (its "activity_knit") comes to her place there and plays
 * with the clew; grandma waits meanwhile. Once the cat has played, the knitting is over for it.
 */
class KnitInteraction(grandma: Grandma, cat: Cat) : Interaction("activity_knit", grandma, cat), InteractionGrandmaCatKnit {
    enum class State { CALL, PLAY, FINISH }

    private var state = State.CALL
    /** The seat grandma knits on. */
    private val place = checkNotNull(grandma.getCurrentPlace()) { "grandma knits on no seat" }

    init {
        prepare()
    }

    fun getState() = state

    fun getTargetPlace() = place

    /** The cat's part: beside grandma it takes her place and plays; cancelled, it leaves the place and may be called again. */
    override fun knitScript(): StageScript = object : StageScript() {
        override fun doStart() {
            addThen(WalkToScript(getX() + CAT_OFFSET)) {
                second.direction = 2
                second.setCurrentPlace(place)
                state = State.PLAY
            }
            add(AnimationsScript("knit_play", "knit_catch"))
            finish()
        }

        override fun doFinish() {
            second.setCurrentPlace(null)
            state = State.FINISH
            first.exitInteraction()
        }

        override fun doCancel() {
            second.setCurrentPlace(null)
            state = State.CALL
        }
    }

    companion object {
        const val CAT_OFFSET = 40f
    }
}
