package village.cat

import diagnostics.Log
import landscape.VillageLand
import stage.AnimationScript
import stage.Command
import stage.WalkTarget
import village2.VillageArena
import kotlin.random.Random

/**
 * A pet's behaviour as a command queue: selectNext chooses what comes next whenever the queue runs
 * dry, and activity requests from the village are answered by onActivityRequest.
 */
abstract class UserInteraction(private val name: String) : Command() {
    private var restartable = true

    fun setRestartable(b: Boolean) {
        restartable = b
    }

    override fun getActor(): Cat = super.getActor() as Cat

    val skeleton: Cat get() = getActor()

    val catSkeleton: Cat get() = skeleton

    private val arena: VillageArena get() = getActor().arena as VillageArena

    val villageState get() = arena.villageState

    val level get() = skeleton.getLevelId()

    fun getActivities() = villageState.getActivityTracker()

    fun getScene() = villageState

    fun getLand() = villageState.getLandscape()

    fun getView() = arena.getLandscape().view

    fun isLogEnabled() = Log.isEnabled

    fun getActivityId() = name

    /** Puts the actor back among the arena's actors. */
    fun addActorToStage() {
        val cat = skeleton
        if (cat.parent == null) arena.getContent().addChild(cat)
        cat.setRemoved(false)
    }

    /** Walks off to the level along the direction, out of sight; the level is its own once there. */
    fun walkTo(levelId: VillageLand.LevelId, direction: Int, then: () -> Unit) {
        skeleton.setDirection(direction)
        addCommandThen(village.motion.WalkToScript(skeleton.getEdgeX(direction))) {
            skeleton.setLevelId(levelId)
            then()
        }
    }

    /** Back to where the level starts, unless the cat is near it already. */
    fun resetTarget(): WalkTarget? {
        val levelId = skeleton.getLevelId() as? VillageLand.LevelId ?: return null
        if (Math.abs(skeleton.getWorldX() - levelId.originX) < 50f) return null
        return WalkTarget(levelId)
    }

    /** The cat rests after the next n activities' one in n+1 chance. */
    fun shouldRest(n: Int) = Random.nextInt(n + 1) == 0

    open fun onActivityRequest(activityId: String): stage.Result = stage.Result.PASS

    /** The village takes the pet out of its scene; true when handled. */
    open fun onExit(): Boolean = false

    override fun toString() = name
}

/** A pause where the cat stands: one of its idle animations. */
class CatIdleScript : Command() {
    override fun doStart() {
        setIdle(true)
        playAnimation(IDLES[Random.nextInt(IDLES.size)])
    }

    override fun doFinish() = setIdle(false)

    companion object {
        private val IDLES = arrayOf("sit", "wash", "stretch")
    }
}

class CatStand {
    /** The cat turns round from the direction it faced. */
    class Turn(private val from: Int) : AnimationScript("turn") {
        override fun doFinish() {
            getActor().direction = if (from == 1) 2 else 1
        }
    }
}

class CatInteraction {
    /** The cat goes to where a scene waits for it, and holds there sitting until its part comes. */
    class Hold(private val cat: Cat, private val interaction: village.interaction.Interaction) : WalkTarget() {
        override fun getTargetX() = interaction.getX()

        override fun isEnabled() = cat.canInteract(interaction.getKey())

        override fun createScript() = AnimationScript("sit")
    }
}

class BackyardWalk {
    /** From the backyard towards the village. */
    class Approach : WalkTarget() {
        override fun getTargetX() = VillageLand.LevelId.BENCH.originX
    }
}

/** The cat sits by grandma on the bench; the village notes when. */
class GrandmaBenchAction : Command() {
    override fun doStart() {
        playAnimation("bench_jump")
        playAnimation("bench_purr")
        addAction { (getActor().arena as VillageArena).villageState.getCatStats().setLastGrandmaBenchTime() }
    }
}

/** The cat drinks the milk; the bowl is its own meanwhile and empty after. */
class MilkBowlAction : Command() {
    override fun doStart() {
        val bowl = (getActor().arena as VillageArena).villageState.getMilkBowl()
        bowl.setOccupied(true)
        playAnimation("milk_drink")
        addAction {
            bowl.empty()
            bowl.setOccupied(false)
            (getActor().arena as VillageArena).villageState.getCatStats().setLastMilkTime()
        }
    }

    override fun doCancel() {
        super.doCancel()
        (getActor().arena as VillageArena).villageState.getMilkBowl().setOccupied(false)
    }
}

/** The cat watches grandpa fish from the tree. */
class FishingAction : Command() {
    override fun doStart() {
        playAnimation("fishing_watch")
        playAnimation("fishing_beg")
    }
}

/** The cat climbs the tree and comes down. */
class TreeAction : Command() {
    override fun doStart() {
        playAnimation("tree_climb")
        playAnimation("tree_down")
    }
}
