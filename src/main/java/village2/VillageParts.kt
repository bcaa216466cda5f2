package village2

import landscape.Landscape
import landscape.VillageLand
import path.PathNetwork
import path.PathNode
import props.MilkBowl
import stage.ArenaPart
import stage.SkeletonActor
import util.Clock
import village.cat.Cat
import village.interaction.Interaction
import village.ufo.Ufo
import stage.StageScript
import village.script.ActorScript
import android.os.Handler
import android.os.Looper

/** A one-shot timer on the main looper; the delay is in milliseconds. */
class Timeout(private val delayMs: Float, private val callback: () -> Unit) {
    fun start() {
        Handler(Looper.getMainLooper()).postDelayed(callback, delayMs.toLong())
    }
}

/** Listeners of a value, called in order when it is fired (invoked). */
class Event<T> {
    private val listeners = ArrayList<(T) -> Unit>()

    fun add(listener: (T) -> Unit) {
        listeners.add(listener)
    }

    fun remove(listener: (T) -> Unit) {
        listeners.remove(listener)
    }

    operator fun invoke(value: T) {
        for (l in listeners.toList()) l(value)
    }
}

/** Events by name, for the arena's own users. */
class EventDispatcher<T> {
    private val events = HashMap<String, Event<T>>()

    fun get(name: String) = events.getOrPut(name) { Event() }
}

/** A sound the scene asks its host to play. */
class SoundRequest(val trackId: String, val path: String, val loop: Boolean)

/** Builds the arena's walk network along the village ground, 0 to 1700, every 50 units. */
class PathBuilder(private val arena: VillageArena) {
    private val network = PathNetwork()

    fun getNetwork() = network

    fun update() {
        network.clear()
        for (i in 0..NODES) network.add(PathNode(floatArrayOf(i * STEP, GROUND_Z)))
    }

    companion object {
        const val NODES = 34
        const val STEP = 50f
        const val GROUND_Z = 1200f
    }
}

/** Stages the village's events; a running one is cancelled when the arena relaunches its cast. */
class VillageEvents : ArenaPart() {
    private var current: StageScript? = null

    fun start(script: StageScript, actor: stage.StageActor) {
        current = script
        actor.runScript(script)
    }

    fun isRunning() = current?.isRunning == true

    fun cancel() {
        current?.cancel()
        current = null
    }
}

/** The village's still props (fence, house, pond) stand in the landscape; this part holds the props actors use. */
class VillageDecor : ArenaPart()

/** The village's small life (chickens, birds, insects) lives in its own parts; this part groups them. */
class VillageLife : ArenaPart()

/** Chooses the next joint scene for the cast. */
class VillageDirector(private val arena: VillageArena)

/** Starts the cast's activities over the day; stopped first on detach. */
class ActivityScheduler(private val arena: VillageArena) {
    var isStopped = false
        private set

    fun stop() {
        isStopped = true
    }
}

/**
 * What the village remembers between attaches, and what its pets' scripts ask of it: the activities
 * going on, the milk bowl, the scenes waiting for a pet, and whether the UFO may take one.
 */
class VillageState(private val arena: VillageArena) {
    private val land = VillageLand()
    private val activities = stage.EventDispatcher()
    private val milkBowl = MilkBowl()
    private val catStats = CatStats()
    private val pending = Interactions()
    /** Where sausages lie for the dog. */
    val sausages = ArrayList<Landscape.Spot>()
    private val routes = Routes()

    /** When the cat last sat with grandma on the bench and last drank its milk. */
    class CatStats {
        private var lastGrandmaBench = 0L
        private var lastMilk = 0L

        fun getLastGrandmaBenchTime() = lastGrandmaBench

        fun setLastGrandmaBenchTime() {
            lastGrandmaBench = Clock.now()
        }

        fun getLastMilkTime() = lastMilk

        fun setLastMilkTime() {
            lastMilk = Clock.now()
        }
    }

    /** The scenes grandpa and grandma have set up, and the pet each waits for. */
    inner class Interactions {
        /** Grandpa's game with the dog, while he plays it. */
        val activeInteraction: Interaction? get() = arena.grandpa.getInteraction()

        /** The scene that waits for this actor and that it has not joined yet. */
        fun findForActor(name: String?): Interaction? = listOfNotNull(arena.grandpa.getInteraction(), arena.grandma.getInteraction())
            .firstOrNull { it.getSecondActor().name == name && it.getSecondActor().getInteractionName() != it.getKey() }

        fun find(name: String?) = findForActor(name)
    }

    class Routes {
        val mainSpot = Landscape.Spot.ABOVE_ROAD

        /** The route an actor walks, by the spot it leads to; none is registered for any actor in this village. */
        fun findForActor(name: String?): String? = null
    }

    fun getActivityTracker() = activities

    fun getLandscape() = land

    fun getMilkBowl() = milkBowl

    fun getCatStats() = catStats

    fun getInteractions() = pending

    val interactions: Interactions
        @JvmName("interactionsProp") get() = pending

    val reservations: Interactions get() = pending

    fun routes() = routes

    fun getGrandma() = arena.grandma

    fun getSecondCat() = arena.cat2

    fun getUfo() = arena.ufo

    val ufo: Ufo
        @JvmName("ufoProp") get() = arena.ufo

    /** The UFO may take a pet that is in sight, busy with nothing, and not taken before. */
    fun canAbduct(actor: SkeletonActor) = arena.ufo.isActive && actor.isVisible() && !actor.isBusy() &&
        (actor as? Cat)?.getAbductionState()?.getValue() != true

    fun getDog() = arena.dog

    fun getHorse() = arena.horse

    fun getPig() = arena.pig

    fun getRouteRegistry() = routes

    /** In sight: shown on the stage, within the village's width. */
    fun isVisibleOnStage(actor: SkeletonActor) = actor.isVisible() && actor.parent != null &&
        actor.worldX in 0f..PathBuilder.NODES * PathBuilder.STEP

    fun getDolly() = dolly

    /** No Dolly lives in this village (no actor, asset or command has her); she counts as on stage, so none of her scenes starts. */
    class Dolly {
        fun isVisible() = true
    }

    private val dolly = Dolly()

    fun startDollyScene() {}

    fun startDollyWalk() {}

    fun startDollyVisit() {}

    fun startDollyWinterScene() {}
}

/** After the sausage, the dog licks itself and lies down. */
class SausageDogScript(flags: UInt, arena: VillageArena, interactionName: String) : ActorScript() {
    init {
        setFlags(flags)
        setMode("lick", "lie_down")
    }
}

/** After the sugar, the dog begs for more and sits. */
class SugarDogScript(flags: UInt, arena: VillageArena, interactionName: String) : ActorScript() {
    init {
        setFlags(flags)
        setMode("beg", "sit")
    }
}

/** After the stick game, the dog drops the stick and pants. */
class StickDogScript(flags: UInt, arena: VillageArena, interactionName: String) : ActorScript() {
    init {
        setFlags(flags)
        setMode("stick_drop", "pant")
    }
}
