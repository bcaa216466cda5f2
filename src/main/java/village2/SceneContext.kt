package village2

import rs.lib.mp.pixi.Stage
import village.butterfly.Butterfly
import yo.lib.mp.model.landscape.ui.LandscapeAction

/** A numbered place of the scene: x and z of its position. */
class SceneLocation(x: Float, z: Float) {
    class Position(val values: FloatArray)

    val position = Position(floatArrayOf(x, z))
}

/**
 * The scene's context over the arena: its numbered locations (along the walk network), the sky
 * state and the UI that follows the camera. Rebuilt with the actors.
 */
class SceneContext(private val arena: VillageArena) {
    class Ui {
        var cameraChanges = 0
            private set

        fun onCameraChange() {
            cameraChanges++
        }
    }

    val ui = Ui()
    private val locations = HashMap<Int, SceneLocation>()
    var stage: Stage? = null
        private set
    var isStarted = false
        private set
    var skyRain = 0
        private set
    var glinkaOffset = 0f
        private set
    /** Milliseconds the scene has been drawn. */
    var drawTime = 0L
        private set

    /** Scenes may not start in a village that is not running. */
    fun isRestricted() = !isStarted

    fun doStart() {
        isStarted = true
        update()
    }

    fun doDispose() {
        destroy()
        isStarted = false
    }

    fun doAdded(stage: Stage) {
        this.stage = stage
    }

    fun doRemoved() {
        stage = null
    }

    /** The sky follows the rain level. */
    fun updateSky() {
        skyRain = arena.rain
    }

    /** Wind sways the glinka (the reed at the pond): its offset follows the wind speed. */
    fun updateGlinkaOffset() {
        glinkaOffset = (arena.context.weather.wind.value ?: 0f) * 2f
    }

    fun doAfterDraw(delta: Long, count: Int) {
        drawTime += delta
    }

    fun destroy() {
        locations.clear()
    }

    /** The locations are the nodes of the walk network, one every 50 units. */
    fun update() {
        locations.clear()
        for (i in 0..PathBuilder.NODES) locations[i] = SceneLocation(i * PathBuilder.STEP, PathBuilder.GROUND_Z)
    }

    fun getLocation(id: Int): SceneLocation = checkNotNull(locations[id]) { "no location $id" }
}

/** Keeps the cast in step with the context: after a rebuild it hurries the actors on. */
class ContextController(private val arena: VillageArena) {
    var updates = 0
        private set

    fun update() {
        updates++
    }

    /** Moves the spawned extras on as if the given seconds had passed. */
    fun hurryUpActors(seconds: Float) {
        arena.actorSpawner.advance(seconds)
    }
}

/**
 * Spawns the landscape-rebuilt extras (butterflies by day, moths by night) and answers the host's
 * screenshot and sound requests.
 */
class ActorSpawner(private val arena: VillageArena) {
    private val extras = ArrayList<Butterfly>()
    var isStarted = false
        private set

    fun doStart() {}

    fun doDispose() {
        destroy()
    }

    /** A time change that turns day to night (or back) swaps butterflies and moths. */
    fun onContextChange(delta: rs.core.event.DeltaEvent) {
        if (!delta.has(rs.core.event.DeltaEvent.TIME) || extras.isEmpty()) return
        val night = arena.butterflies.isNight()
        if (extras.first().kind != if (night) Butterfly.Kind.MOTH else Butterfly.Kind.BUTTERFLY) {
            destroy()
            build()
        }
    }

    fun handleApartmentChanged() {
        destroy()
        build()
    }

    fun destroy() {
        for (b in extras) if (!b.isDisposed) b.dispose()
        extras.clear()
    }

    /** Nothing spawns while actors are ignored or before the arena is attached. */
    fun build() {
        if (arena.context.ignoreActors.value || !arena.isAttached) return
        val kind = if (arena.butterflies.isNight()) Butterfly.Kind.MOTH else Butterfly.Kind.BUTTERFLY
        for (i in 0 until EXTRAS) {
            val b = Butterfly(arena.butterflies, kind)
            b.randomizeStart()
            arena.getContent().addChild(b)
            extras.add(b)
            if (isStarted) b.launchScript(village.butterfly.ButterflyScript())
        }
    }

    fun start() {
        isStarted = true
        for (b in extras) if (!b.isDisposed) b.launchScript(village.butterfly.ButterflyScript())
    }

    fun advance(seconds: Float) {
        for (b in extras) b.worldX += seconds * 20f
    }

    /** The shot waits for the cast to be built, then for the frame after. */
    fun takeShot(shotId: String, callback: () -> Unit) {
        arena.whenReady { Timeout(0f) { callback() }.start() }
    }

    fun stopSound(trackId: String) {
        arena.soundRemoveRequestEvent(trackId)
    }

    companion object {
        private const val EXTRAS = 2
    }
}

/** The landscape's actions, as the arena sees them: offered ones and feature switches. */
class LandscapeActionsModel(private val arena: VillageArena) {
    fun hasAction(name: String) = arena.villageLandscape.getActions().any { it.id == name && it.isEnabled }

    fun updateFeature(name: String, value: Boolean) {
        arena.villageLandscape.getActions().firstOrNull { it.id == name }?.isEnabled = value
    }
}

/** The actions the village offers its host: every scene command, and the hotScene switch. */
class ActionHelper(private val landscape: VillageLandscape) {
    private val actions = ArrayList<LandscapeAction>()

    fun init() {
        actions.add(LandscapeAction("hotScene").apply { isEnabled = false })
        for (command in COMMANDS) actions.add(LandscapeAction(command) { landscape.villageArena.handleCommand(it) })
    }

    fun dispose() {
        actions.clear()
    }

    fun getActions(): Array<LandscapeAction> = actions.toTypedArray()

    companion object {
        private val COMMANDS = arrayOf("grandpa", "grandma", "cat", "dog", "cow", "horse", "sausage", "patty_cake", "photo", "swings")
    }
}
