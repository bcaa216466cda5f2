package horse

import rnd.RandomUtil
import stage.StageScript
import village.cow.GrazingAnimal
import village.motion.WalkToScript

/** The horse's walk across its meadow: chooseRoute picks where to, in its range. */
class HorseWalk : StageScript() {
    private var targetX = 0f

    fun chooseRoute() {
        targetX = RandomUtil.inInterval((getActor() as GrazingAnimal).getRange())
    }

    override fun doStart() = WalkToScript(targetX).start(getActor()) { finish() }
}
