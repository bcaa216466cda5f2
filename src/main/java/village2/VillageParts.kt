package village2

import path.PathNetwork
import path.PathNode
import stage.ArenaPart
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

/** What the village remembers between attaches. */
class VillageState(private val arena: VillageArena)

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
