package village.script

import stage.AnimationScript
import stage.StageScript
import village.motion.WalkToScript

/** Loops the actor's routine: walk somewhere in its range, play one of its idle animations, again. */
open class RoutineScript(private val minX: Float, private val maxX: Float, private vararg val idles: String) : StageScript() {
    private var round: StageScript? = null

    override fun doStart() {
        nextRound()
    }

    private fun nextRound() {
        if (!isRunning) return
        val s = StageScript()
        s.add(WalkToScript(minX + Math.random().toFloat() * (maxX - minX)))
        s.add(AnimationScript(idles[(Math.random() * idles.size).toInt()]))
        round = s
        s.start(getActor()) { nextRound() }
    }

    override fun doCancel() {
        round?.cancel()
    }
}
