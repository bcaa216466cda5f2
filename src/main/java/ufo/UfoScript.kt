package ufo

import stage.AnimationScript
import stage.StageScript
import village.grandpa.GrandpaScript
import village2.VillageArena

/**
 * The actor's side of the UFO's visit under the activity it was locked for: the UFO comes over
 * him, he stands in his idle while it arrives, plays his UFO scene, and the UFO lets go.
 */
class UfoScript(private val activityId: String) : StageScript() {
    private var idleAnimation = "idle"

    fun setIdleAnimation(name: String) {
        idleAnimation = name
    }

    private fun getUfo() = (getActor().arena as VillageArena).ufo

    override fun doStart() {
        getUfo().worldX = getActor().worldX
        add(AnimationScript(idleAnimation, ARRIVE_MS))
        add(GrandpaScript().apply { setUfoMode() })
        finish()
    }

    override fun doFinish() = release()

    override fun doCancel() = release()

    private fun release() {
        if (getUfo().getCurrentActivity() == activityId) getUfo().release()
    }

    companion object {
        const val ARRIVE_MS = 3000f
    }
}
