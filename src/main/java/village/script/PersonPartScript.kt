package village.script

import character.Character
import stage.AnimationScript
import stage.StageActor
import stage.StageScript
import village2.VillageArena
import village.motion.WalkToScript

/** A part of a scene: where the actor goes and the animations it plays there, in order. */
open class ScenePart(private vararg val animations: String) {
    /** Where the part is played; null plays it where the actor stands. */
    open fun getX(): Float? = null

    fun getAnimations(): Array<out String> = animations

    /** Called when the actor has played the part. */
    open fun onPlayed(actor: StageActor) {}

    /** Called as the actor sets off to play the part. */
    open fun onStart(actor: StageActor) {}
}

/** Plays a scene part on the actor that runs it: people, animals and props alike. */
class PersonPartScript(private val part: ScenePart) : StageScript(), character.RoutineScene {
    private var exitOnFinish = false

    fun setExitOnFinish(b: Boolean) {
        exitOnFinish = b
    }

    override fun doStart() {
        part.onStart(getActor())
        part.getX()?.let { add(WalkToScript(it)) }
        for (a in part.getAnimations()) add(AnimationScript(a))
        finish()
    }

    override fun doFinish() {
        part.onPlayed(getActor())
        if (exitOnFinish) (getActor() as? Character)?.exitInteraction()
    }
}

/**
 * A scene one actor plays alone: it goes to its place, plays the scene's animations in order and
 * then goes back to its routine (Character.startScene).
 */
open class SceneScript(private val x: Float?, private vararg val animations: String) : StageScript(), character.RoutineScene {
    private var activity: String? = null

    /** The village's activity the scene is: going on while it runs, for the pets to see. */
    fun setActivity(id: String) {
        activity = id
    }

    override fun doStart() {
        markActivity(true)
        if (x != null) add(WalkToScript(x))
        for (a in animations) add(AnimationScript(a))
        finish()
    }

    override fun doFinish() = markActivity(false)

    override fun doCancel() = markActivity(false)

    private fun markActivity(b: Boolean) {
        val id = activity ?: return
        (getActor().arena as? VillageArena)?.villageState?.getActivityTracker()?.setActive(id, b)
    }
}
