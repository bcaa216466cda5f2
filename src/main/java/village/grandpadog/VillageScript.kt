package village.grandpadog

import diagnostics.Log
import landscape.Landscape.Spot
import pets.Walk
import rs.core.MpLogger
import script.Route
import stage.AnimationScript
import stage.Command
import stage.StageScript
import village.motion.WalkToScript
import village2.VillageArena
import kotlin.random.Random

/**
 * The dog's behaviour as a command queue: run queues a script, start runs one beside, and onUpdate
 * chooses what comes next whenever the queue runs dry. The village's pages (activities) and
 * requests reach it here.
 */
abstract class VillageScript : Command() {
    private val background = ArrayList<StageScript>()
    private var solid = true

    val dog: Dog get() = getActor() as Dog

    val dogBody: Dog get() = dog

    val character: Dog get() = dog

    private val arena: VillageArena get() = dog.arena as VillageArena

    val village get() = arena.villageState

    val scene get() = arena.villageState

    val pages get() = arena.villageState.getActivityTracker()

    val camera get() = dog.getCamera()

    val log = Log

    val isDebug get() = MpLogger.rd

    /** Somewhere along the village for an idle walk. */
    val roll: Float get() = ROLL_MIN + Random.nextFloat() * (ROLL_MAX - ROLL_MIN)

    val spotForIdle get() = scene.routes()

    /** Where the dog is now. */
    val currentSpot: Spot get() = dog.getSpot()

    /** The way the dog faces, and leaves by. */
    val facing: Int get() = dog.direction

    fun attachDog(dog: Dog) = setActor(dog)

    /** A solid dog blocks the others' way; the guarding dog does not. */
    fun setSolid(b: Boolean) {
        solid = b
    }

    fun run(s: StageScript) = addCommand(s)

    fun runThen(s: StageScript, then: (StageScript) -> Unit) = addCommandThen(s, then)

    /** Runs the script beside the queue, which drops what it ran and chooses nothing new until the script ends. */
    fun start(s: StageScript) {
        clearCommands()
        background.add(s)
        s.start(getActor()) {
            background.remove(s)
            setPaused(false)
        }
    }

    fun whenDone(block: () -> Unit) = addAction { block() }

    fun goTo(spot: Spot) = run(Walk(Route(spot.x, spot)))

    /** Runs to the spot, faces the direction (0 keeps it) and then does what follows. */
    fun runTo(spot: Spot, direction: Int = 0, then: () -> Unit) {
        run(Walk(Route(spot.x, spot)).apply { setUrgent(true) })
        whenDone {
            if (direction != 0) dog.direction = direction
            then()
        }
    }

    fun walkTo(spot: Spot, direction: Int, then: () -> Unit) {
        run(Walk(Route(spot.x, spot)))
        whenDone {
            dog.direction = direction
            then()
        }
    }

    /** The kennel is the safe place while it rains. */
    fun isSafe() = arena.rain > 0

    /** The village's info panel gives way to the dog's game. */
    fun hidePanel() = arena.hideInfo()

    /** The dog joins the village's actors. */
    fun joinSomething() = dog.activate()

    /** The dog walks off the side, out of sight. */
    inner class Leave(private val direction: Int) : StageScript() {
        override fun doStart() {
            dog.direction = direction
            WalkToScript(dog.offscreenX(direction)).start(dog) {
                dog.isVisible = false
                finish()
            }
        }
    }

    protected open fun onStartScript(): Boolean = true

    open fun acceptActivity(activityId: String): script.Command = script.Command.PASS

    protected open fun onUpdate() {}

    protected open fun subscribeEvents() {}

    protected open fun unsubscribeEvents() {}

    init {
        doOnStart {
            subscribeEvents()
            onStartScript()
        }
    }

    override fun selectNext() {
        if (background.isEmpty()) onUpdate()
    }

    override fun doFinish() = unsubscribeEvents()

    override fun doCancel() {
        super.doCancel()
        for (s in background.toList()) s.cancel()
        unsubscribeEvents()
    }

    companion object {
        const val ROLL_MIN = 300f
        const val ROLL_MAX = 1400f
    }
}

/** The dog plays with the music by the bench. */
class PlayingState : actions.Action() {
    override fun execute() {
        (getActor() as Dog).lastBench = util.Clock.now()
        stage.AnimationsScript("dance", "bark").start(getActor()) { finish() }
    }
}

/** The dog sits by the person on the bench. */
class HumanPlayingState(private val human: village2.BenchmarkNames) : actions.Action() {
    override fun execute() {
        (getActor() as Dog).lastBench = util.Clock.now()
        stage.AnimationsScript("bench_sit", "bench_beg").start(getActor()) { finish() }
    }

    override fun toString() = "HumanPlayingState($human)"
}

class Appointment {
    /** The dog goes where grandpa's game waits for it, and waits there. */
    class Target(dog: Dog, interaction: village.interaction.Interaction) :
        Route(interaction.getX() + 40f, Spot.ABOVE_ROAD) {
        override fun createAction() = object : actions.Action() {
            override fun execute() = AnimationScript("sit").start(getActor()) { finish() }
        }
    }
}

class UfoAbduction {
    /** The dog's side of the UFO's visit that its routine called: the same visit as the commands' (UfoActivity). */
    class Lift : ufo.UfoActivity("dogUfoAbduction")
}

/** The dog goes to where it was headed and finds what lies there (its label). */
class GoToDestination(private val destination: Dog.Destination) : Command() {
    private var label = "bone"

    fun setLabel(s: String) {
        label = s
    }

    override fun doStart() {
        addCommand(WalkToScript(destination.x))
        playAnimation("dig")
        playAnimation("find_$label")
        addAction { (getActor() as Dog).destination = null }
    }
}

/** The dog digs its bone in where it stands; the bone lies on that spot then. */
class DigBone : Command() {
    override fun doStart() {
        playAnimation("dig")
        addAction {
            val dog = getActor() as Dog
            dog.boneSpot = dog.getSpot()
            dog.state = Dog.State.NONE
        }
    }
}

class EatSausage : Command() {
    override fun doStart() {
        playAnimation("sausage_eat")
        addAction { (getActor() as Dog).state = Dog.State.NONE }
    }
}

/** The dog lies down a while. */
class Rest : Command() {
    override fun doStart() {
        playAnimation("lie_down")
        playAnimation("sleep")
        playAnimation("get_up")
    }
}
