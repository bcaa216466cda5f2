package app.fishing

import audio.SoundPlayer
import geom.Offset
import rnd.WeightedChoice
import script.Chopper
import script.EventDispatcher
import script.SpineAnimator
import season.SeasonInfo
import stage.AnimationScript
import stage.StageActor
import stage.StageScript
import nativeland.SkeletonActor
import path.PathNetwork
import village2.PathBuilder
import village2.VillageArena
import kotlin.random.Random

/**
 * A scene of grandpa's, named by its id. doInit and doStart fill its queue; each step runs in turn, and
 * when the queue is empty onQueueEmpty may queue more. The scene ends when nothing more is queued.
 */
open class BaseScene(private val id: String) : StageScript(), task.Scene, script.Command, character.RoutineScene {
    private val queue = ArrayDeque<StageScript>()
    private var current: StageScript? = null
    private val dispatcher = EventDispatcher()
    private var mode = 0
    private var step = 0
    private var startPoint = 0
    private var beganAt = 0
    private var exitPoint = 0
    private var speed = 1f
    private var sledPig: SkeletonActor? = null
    private var road: PathNetwork? = null
    private val view = SceneView()
    private val sceneAnimator by lazy { SpineAnimator(this) }
    private var repeatDelay = 0L
    private val sceneActor by lazy { SceneActor() }
    private val sceneObject by lazy { SceneObject() }

    override fun getId() = id

    open fun doInit() {}

    override fun doStart() {}

    open fun onStart() {}

    open fun onQueueEmpty() {}

    open fun onExit() {}

    /** Called when the queue has run out; steps it queues run after the repeat delay. */
    open fun onCycle() {}

    fun setRepeatDelay(ms: Long) {
        repeatDelay = ms
    }

    open fun doDispose() {}

    /** Run gate of the routine: a blocked scene is not picked. */
    open fun getGotoBlocked(): Boolean = false

    open fun canRun() = true

    /** Where the scene chops, if it does; an auto chopper has grandpa walk there first. */
    open fun getChopper(): Chopper? = null

    open fun getAnimator(): SpineAnimator = sceneAnimator

    fun getSkeletonAnimator() = getAnimator()

    fun getAnimationController() = getAnimator()

    /** The walk to play when the engine walks (base "walk"): angle in degrees, straight when not turning. */
    open fun getWalkAnimation(angle: Float, straight: Boolean) = "walk"

    /** Seconds over which one animation blends into the next; the renderer's business. */
    open fun getMixDuration(cur: String, next: String) = MIX_DURATION

    /** Grandpa's animation and his door's when he comes out of the house. */
    open fun getExitTransition(stage: Int) = "home_out" to "open_home_out"

    fun setStartPoint(p: Int) {
        startPoint = p
    }

    /** The point the run began at: a resumed scene skips its way there. */
    fun startedAt(p: Int) = beganAt == p

    fun setExitPoint(p: Int) {
        exitPoint = p
    }

    fun getExitPoint() = exitPoint

    fun setSpeed(s: Float) {
        speed = s
    }

    open fun getRotationAnim(walkAnim: String, isForward: Boolean): String? = null

    @Suppress("UNCHECKED_CAST")
    override fun start(actor: StageActor, onFinish: (() -> Unit)?) {
        setActor(actor)
        (this as? EventDispatcher.JsEventListener<EventDispatcher.Event>)?.let { dispatcher.addListener(it) }
        beganAt = startPoint
        doInit()
        createBucket()
        registerEvents()
        super.start(actor) {
            onExit()
            unregisterEvents()
            doDispose()
            onFinish?.invoke()
        }
        onStart()
        getChopper()?.takeIf { it.isAuto() }?.let {
            queue.addFirst(walk.PositionTask(it.getPointId()))
            queue.add(1, object : StageScript() {
                override fun doStart() {
                    actor.direction = if (it.getFacing() < 0) 2 else 1
                    finish()
                }
            })
        }
        next()
    }

    private fun next() {
        if (!isRunning) return
        if (queue.isEmpty()) onQueueEmpty()
        if (queue.isEmpty()) updateFishingState()
        if (queue.isEmpty()) {
            onCycle()
            if (queue.isEmpty()) return finish()
            return later(repeatDelay.toFloat()) { next() }
        }
        val step = queue.removeFirstOrNull() ?: return finish()
        current = step
        step.start(getActor()) { if (current === step) next() }
    }

    override fun cancel() {
        if (!isRunning) return
        current?.cancel()
        super.cancel()
        onExit()
        doFinish()
        unregisterEvents()
        doDispose()
    }

    fun enqueue(step: StageScript) {
        (step as? action.Action)?.setScene(this)
        queue.addLast(step)
    }

    fun addAction(step: StageScript) = enqueue(step)

    fun runAction(step: StageScript) = enqueue(step)

    /** A queued callback: it gets the scene when its turn comes. */
    fun addCallback(callback: (task.Scene) -> Unit) = enqueue(object : StageScript() {
        override fun doStart() {
            callback(this@BaseScene)
            finish()
        }
    })

    /** Grandpa walks back to his door. */
    fun createLeaveTask() = walk.PositionTask(DOOR_POINT)

    /** Grandpa comes out of his house. */
    fun enter() = placeAt(DOOR_POINT)

    fun placeAt(point: Int) = placeAt(getMap().getPoint(point).getPosition())

    fun placeAt(o: Offset) {
        getActor().worldX = o.getCoords()[0]
        getActor().worldZ = o.getCoords()[1]
    }

    fun setStep(s: Int) {
        step = s
    }

    fun isStep(s: Int) = step == s

    fun setMode(m: Int) {
        mode = m
    }

    /** The village command's flags tell how the scene begins (1: grandpa is already in place). */
    fun isSpawnMode(m: Int) = getFlags() == m.toUInt()

    fun getCharacter() = getActor() as Grandpa

    fun getView() = getCharacter()

    fun getGrandpa() = getCharacter()

    fun getArena() = getVillage()

    fun getSpine() = getActor().skeleton

    fun getSeasonId() = getWeatherConfig()

    fun getWeather() = getLocation().conditions.weather

    /** Run gate of the winter scenes. */
    open fun canRunInWinter() = true

    /** The pig on the sled, loaded when a scene asks for it. */
    fun getSledPig() = sledPig ?: SkeletonActor(getVillage()).apply {
        name = "sled_pig"
        setSkeletonDir("grandpa")
        setSkeletonFiles(arrayOf("sled_pig.skel"))
        sledPig = this
    }

    /** The road the scene walks: the walk network unless the scene set a part of it. */
    fun setRoadNetwork(n: PathNetwork) {
        road = n
    }

    /** Grandpa stands at a random node of the road. */
    fun placeOnRoad() {
        val n = road ?: getMap()
        val position = n.getNode(getRandom().nextInt(n.size())).getPosition()
        placeAt(Offset(position[0], position[1]))
    }

    fun getGround() = view

    fun getContainer() = view

    fun getLandscapeView() = view

    fun getMotion() = getCharacter().motion

    fun getVillageArena() = getVillage()

    fun getSeasonInfo() = SeasonInfo(getWeatherConfig())

    fun getVillage() = getActor().arena as VillageArena

    fun getStage() = getVillage()

    fun getMap() = getVillage().getPathNetwork()

    fun getDispatcher() = dispatcher

    /** Actors the scene uses beside grandpa (the bench). */
    private val sharedActors = ArrayList<Any>()

    fun getSharedActors() = sharedActors

    /** Grandpa's own routine; a scene that takes him over turns it off. */
    fun getController() = getCharacter()

    fun getSlot() = 0

    /** Seconds since the scene started. */
    fun getElapsedTime() = (android.os.SystemClock.uptimeMillis() - startedMs) / 1000f

    private val startedMs = android.os.SystemClock.uptimeMillis()

    fun getSkeletonView() = this

    fun getTracks() = getAnimator().getTrackEntries()

    /** The season's greeting, played as grandpa comes out while its season is on. */
    class IntroTask : action.NamedAnimation("intro")

    fun getRandom(): Random = Random

    fun random() = random.RandomRoll

    fun isDebug() = platform.DebugFlags.isDebug

    fun season() = getWeatherConfig()

    fun environment() = getVillage().sceneContext

    fun spineObject() = getSpine()

    fun animator() = getAnimator()

    fun soundPlayer() = getSoundPlayer()

    fun musicPlayer() = getCharacter().musicPlayer

    fun motion() = getMotion()

    fun events() = getVillage().villageState.getActivityTracker()

    fun landscape() = sceneLandscape

    fun displayObject() = sceneObject

    fun skeletonActor() = sceneActor

    fun direction() = getActor().direction

    fun setDirection(d: Int) {
        getActor().direction = d
    }

    /** Sideways drift of the actor as it moves, per frame. */
    open fun lateralOffset() = 0f

    /** The actor starts the scene from a plain pose. */
    fun prepare() = getActor().resetState()

    /** The actor as the scene shows it. */
    inner class SceneObject {
        fun setVisible(b: Boolean) {
            getActor().isVisible = b
        }

        fun getDirection() = getActor().direction

        fun getWorldX() = getActor().worldX

        fun setWorldX(x: Float) {
            getActor().worldX = x
        }

        fun getName() = getActor().name
    }

    /** The actor as the scene steers it across the village: its slot, its edges and its animation's speed. */
    inner class SceneActor {
        private var location = stage.WorldSlot.Kind.NONE
        private var speedProvider: ((String, Float) -> Float)? = null

        fun setLocation(kind: stage.WorldSlot.Kind) {
            location = kind
        }

        fun setWorldZ(z: Float) {
            getActor().worldZ = z
        }

        /** Where the actor enters from side 1 (right) or 2 (left). */
        fun sideX(side: Int) = if (side == 1) SceneView.WIDTH else 0f

        fun isOffscreen() = getActor().worldX !in 0f..SceneView.WIDTH

        fun setSpeedProvider(p: (String, Float) -> Float) {
            speedProvider = p
        }

        /** The speed the animation on track 0 gives at its current frame. */
        fun speed(): Float {
            val entry = getSpine().state.getCurrent(0) ?: return 0f
            return speedProvider?.invoke(entry.animationName, entry.trackTime * motion.Motion.FPS) ?: 0f
        }

        fun trackEntries() = getAnimator().getTrackEntries()
    }

    fun getSoundPlayer(): SoundPlayer = getCharacter().getSoundPlayer()

    fun getWeatherConfig(): String = getVillage().context.getDay().getSeasonId()

    fun getLocation() = SceneLocation(getVillage())

    /** The scene's place as its run gates read it. */
    class SceneLocation(arena: VillageArena) {
        val conditions = Conditions(arena)
    }

    class Conditions(arena: VillageArena) {
        val weather = Weather(arena)
    }

    class Weather(private val arena: VillageArena) {
        fun isPrecipitating() = (arena.context.weather.rain.value ?: 0f) > 0f

        fun isRaining() = isPrecipitating()
    }

    /**
     * The village as the stand-in renderer shows it: unscaled from the screen's left edge, the whole
     * village wide, its ground at the walk network's depth.
     */
    class SceneView {
        class Rect(private val right: Float) {
            fun getRight() = right
        }

        class Viewport {
            val rect = Rect(WIDTH)
        }

        fun locations() = stage.WorldSlot.Slots()

        companion object {
            const val WIDTH = PathBuilder.NODES * PathBuilder.STEP
        }

        fun getViewport() = Viewport()

        fun globalToLocal(o: Offset) = Offset(o)

        fun project(o: Offset) = Offset(o.getCoords()[0], PathBuilder.GROUND_Z)
    }

    companion object {
        /** Grandpa's door. */
        const val DOOR_POINT = 1
        const val MIX_DURATION = 0.2f
    }

    /** Made before the scene starts: the bucket a fishing scene fishes with. */
    open fun createBucket() {}

    /** A fishing scene's next round, queued whenever its queue has run out. */
    open fun updateFishingState() {}

    /** A scene listening to the village's events adds itself before it starts and goes when it ends. */
    open fun registerEvents() {}

    open fun unregisterEvents() {}

    /** Run gate of the fishing scenes. */
    open fun isWinter() = true

    /** True keeps the engine's base animation off while the scene plays its own. */
    open fun blockAnimation(baseAnim: String) = false

    /** The reset step clears what the scene attached to grandpa's slots. */
    open fun resetAttachments(v: action.Action) {}

    open fun getTransitionDuration(cur: String, next: String) = getMixDuration(cur, next)

    fun seasonId() = getWeatherConfig()

    fun elapsedTime() = getElapsedTime()

    fun context() = sceneLandscape

    fun dispatcher() = events()

    fun skeleton() = getSpine()

    fun spineAnimator() = getSpine()

    fun animationState() = getSpine().state

    fun spineContext() = getVillage()

    fun landscapeView() = sceneLandscape

    /** The items grandpa holds up or carries are his props. */
    fun popupHelper() = getCharacter()

    fun propHelper() = getCharacter()

    /** Queued like any step: the animation once on track 0. */
    fun playAnimation(name: String) = addAction(action.NamedAnimation(name))

    fun createExitAction() = createLeaveTask()

    fun resetSteps() = setStep(0)

    /** A resumed scene skips the walk: grandpa is put at the point at once. */
    fun fastForward(point: Int) = placeAt(point)

    private val sceneLandscape by lazy { SceneLandscape() }

    /** The village as a scene reaches it: its sounds, content, places and light. */
    inner class SceneLandscape {
        val isDisposed get() = getVillage().disposed

        fun isPaused() = !getVillage().isPlaying()

        fun soundManager() = getVillage().getSoundManager()

        fun container() = getVillage().getContent()

        fun locations() = view.locations()

        fun lightModel() = this

        /** The stand-in renderer lights everything as plain daylight (r, g, b, a all 1), at any distance. */
        fun applyLight(ct: FloatArray, distanceMeters: Float, light: String) = ct.fill(1f)
    }
}

/** A scene of idle animations, each picked by its weight, IDLE_COUNT of them one after another. */
open class BaseAnimScene(id: String) : BaseScene(id) {
    open fun getIdleAnims(): Array<Pair<Float, String>> = emptyArray()

    override fun doStart() {
        val anims = getIdleAnims()
        if (anims.isNotEmpty()) repeat(IDLE_COUNT) { enqueue(AnimationScript(WeightedChoice(anims).choose())) }
    }

    companion object {
        const val IDLE_COUNT = 4
    }
}
