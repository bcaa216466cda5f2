package app.fishing

import character.RoutineScene
import landscape.Landscape
import stage.AnimationScript
import stage.StageScript
import stage.WalkTarget
import village2.VillageArena

/**
 * An actor's day: updateWander queues what he does next (a scene, a walk, an idle), the queue runs
 * step by step, and when it is empty onQueueEmpty may queue more before the wander goes on.
 */
open class WanderScript(private val id: String) : StageScript() {
    private val queue = ArrayDeque<Pair<StageScript, ((StageScript) -> Unit)?>>()
    private var current: Pair<StageScript, ((StageScript) -> Unit)?>? = null
    /** Grandpa's interaction as the current step began: the one a child holds. */
    private var childInteraction: Any? = null

    open fun updateWander() {}

    open fun createChildScripts(): Array<RoutineScene> = emptyArray()

    open fun onQueueEmpty() = proceed()

    override fun doStart() = proceed()

    /** He shows up for the day (a wander started again after the horse's walk). */
    fun launch() = getActor().activate()

    fun getCharacter() = getActor() as Grandpa

    /** The village as its cast's scripts ask it. */
    fun getVillageArena() = (getActor().arena as VillageArena).villageState

    fun getSeasonId() = (getActor().arena as VillageArena).context.getDay().getSeasonId()

    fun idle() = addScript(AnimationScript("idle", IDLE_MS))

    fun addScript(s: StageScript) = queue.addLast(s to null)

    fun addAction(s: StageScript) = addScript(s)

    fun addAnimation(name: String) = addScript(AnimationScript(name))

    /** A queued callback: it gets the wander when its turn comes. */
    fun addCallback(callback: (StageScript) -> Unit) = addScript(object : StageScript() {
        override fun doStart() {
            callback(this@WanderScript)
            finish()
        }
    })

    /** Each of his scenes is a script. */
    fun runNext(next: RoutineScene) = addScript(next as StageScript)

    /** The callback gets the child once it has ended. */
    fun runChild(s: StageScript, then: (StageScript) -> Unit) = queue.addLast(s to then)

    /** One of his scenes whose run gates let it run now (winter scenes in winter...), or null. */
    fun pickRandomScript(): RoutineScene? = createChildScripts().filter {
        val scene = it as? BaseScene ?: return@filter true
        scene.setActor(getActor())
        scene.canRun() && !scene.getGotoBlocked() && scene.canRunInWinter()
    }.randomOrNull()

    /** Runs the next step; with none queued updateWander chooses, and he idles if it queued nothing. */
    fun proceed() {
        if (!isRunning) return
        if (queue.isEmpty()) updateWander()
        if (queue.isEmpty()) idle()
        val item = queue.removeFirst()
        val (step, then) = item
        current = item
        childInteraction = getCharacter().getInteraction()
        // A scene may have left him in the house: he comes out for the next.
        getActor().isVisible = true
        step.start(getActor()) {
            if (current !== item) return@start
            then?.invoke(step)
            if (queue.isEmpty()) onQueueEmpty() else proceed()
        }
    }

    override fun doCancel() {
        queue.clear()
        val (step, then) = current ?: return
        step.cancel()
        // A cancelled child still hands back what it held (grandpa's lock on a spot), but not an interaction
        // that whoever took him over has set since.
        val now = getCharacter().getInteraction()
        then?.invoke(step)
        if (now !== childInteraction) getCharacter().setInteraction(now)
    }

    override fun toString() = id

    companion object {
        const val IDLE_MS = 5000f
    }
}

/** Grandpa's walks along the village's routes. */
class GrandpaRouteWalk {
    /** The route is named by the spot it leads to; he walks there. */
    class RouteFactory(grandpa: Grandpa, private val routeName: String) : WalkTarget() {
        override fun getTargetX() = Landscape.Spot.valueOf(routeName).x
    }
}
