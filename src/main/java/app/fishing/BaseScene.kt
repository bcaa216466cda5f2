package app.fishing

import rnd.WeightedChoice
import stage.AnimationScript
import stage.StageScript

/** A scene of grandpa's, named by its id; the actor that runs it plays it. */
open class BaseScene(private val id: String) : StageScript() {
    fun getId() = id
}

/** A scene of idle animations, each picked by its weight, IDLE_COUNT of them one after another. */
open class BaseAnimScene(id: String) : BaseScene(id) {
    open fun getIdleAnims(): Array<Pair<Float, String>> = emptyArray()

    override fun doStart() {
        val anims = getIdleAnims()
        if (anims.isNotEmpty()) repeat(IDLE_COUNT) { add(AnimationScript(WeightedChoice(anims).choose())) }
        finish()
    }

    companion object {
        const val IDLE_COUNT = 4
    }
}
