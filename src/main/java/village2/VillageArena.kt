package village2

import kotlin.math.max
import kotlin.math.min
import nativeland.LandscapeArena
import nativeland.SkeletonActor
import rs.core.event.DeltaEvent

/**
 * Arena for the village scene. It owns the scene context and actor spawner, converts weather rain
 * into a 0..4 level, and debounces actor rebuilds.
 */
class VillageArena : LandscapeArena() {
    val events = EventDispatcher<Unit>()
    val rainChangedEvent = Event<Int>()
    val soundRequestEvent = Event<SoundRequest>()
    val soundRemoveRequestEvent = Event<String>()

    lateinit var sceneContext: SceneContext
        private set

    val contextController = ContextController(this)
    var rain: Int = 0

    lateinit var grandpa: SkeletonActor
        private set
    lateinit var grandma: SkeletonActor
        private set
    lateinit var actorSpawner: ActorSpawner
        private set

    private var rebuildRequestCount: Int = 0

    /**
     * The scene context is created and started before the spawner, which is built over it. The
     * initial rebuild and rain level are requested before the listeners are added, so the first
     * state does not depend on a change arriving.
     */
    override fun doStart() {
        super.doStart()

        sceneContext = SceneContext(this)
        sceneContext.doStart()

        actorSpawner = ActorSpawner(this)
        actorSpawner.doStart()

        onIgnoreActorsChange(false)

        onWeatherChange(false)
        context.landscapeContextChange.add(::onLandscapeContextChange)
        context.weather.rain.onChange += ::onWeatherChange
        context.ignoreActors.onChange += ::onIgnoreActorsChange
        context.checkContent()
    }

    /**
     * This undoes doStart in reverse order. Listeners are removed first, so no change handler runs
     * against a disposed spawner or scene context.
     */
    override fun doDispose() {
        context.ignoreActors.onChange -= ::onIgnoreActorsChange
        context.weather.rain.onChange -= ::onWeatherChange
        context.landscapeContextChange.remove(::onLandscapeContextChange)
        actorSpawner.doDispose()
        sceneContext.doDispose()
        super.doDispose()
    }

    public override fun doAdded(stage: Stage) {
        super.doAdded(stage)
        sceneContext.doAdded(stage)
    }

    public override fun doRemoved() {
        sceneContext.doRemoved()
        super.doRemoved()
    }

    /**
     * The spawner sees every delta first. A season change schedules a full rebuild and returns, so
     * the apartment, sky and offset updates below are skipped for that delta.
     */
    private fun onLandscapeContextChange(delta: DeltaEvent) {

        actorSpawner.onContextChange(delta)
        if (delta.has(DeltaEvent.CAMERA)) {
            sceneContext.ui.onCameraChange()
        }
        if (delta.has(DeltaEvent.SEASON)) {
            onIgnoreActorsChange(true)
            return
        }
        if (delta.has(DeltaEvent.APARTMENT)) {
            actorSpawner.handleApartmentChanged()
        }
        // A time change updates the sky only when the day did not also change.
        if (delta.has(DeltaEvent.WEATHER) || delta.has(DeltaEvent.SEASON) || (delta.has(DeltaEvent.TIME) && !delta.has(DeltaEvent.DAY))) {
            sceneContext.updateSky()
        }
        if (delta.hasAny(DeltaEvent.WEATHER, DeltaEvent.WIND, DeltaEvent.SEASON)) {
            sceneContext.updateGlinkaOffset()
        }
    }

    override fun doAfterDraw(delta: Long, count: Int) {
        super.doAfterDraw(delta, count)
        sceneContext.doAfterDraw(delta, count)
    }

    /**
     * Missing rain counts as 0. Rain times 5 is truncated and clamped to 0..4, for example 0.5
     * gives 2, 0.9 gives 4 and 1.0 gives 5, clamped to 4. The event fires only when the level
     * changes.
     */
    private fun onWeatherChange(e: Any?) {
        val rain = context.weather.rain.value ?: 0f
        val newRain = max(0, min(4, (rain.toDouble() * 5.0).toInt()))
        if (this.rain != newRain) {
            this.rain = newRain
            rainChangedEvent(newRain)
        }
    }

    /**
     * Debounced rebuild. Each call takes a new index, and only the timeout whose index is still
     * the latest rebuilds, so a burst of calls yields one rebuild. The delay is 1600 when hot,
     * otherwise 800. With force set, the hotScene action is not consulted, but ignoreActors still
     * makes it hot.
     */
    fun onIgnoreActorsChange(force: Boolean) {
        rebuildRequestCount++
        val requestIndex = rebuildRequestCount
        val hot = (!force && LandscapeActionsModel(this@VillageArena).hasAction("hotScene")) || context.ignoreActors.value
        start("timeout")
        Timeout((if (hot) 1f else 0f) * 800 + 800) {
            if (rebuildRequestCount == requestIndex) {
                LandscapeActionsModel(this@VillageArena).updateFeature("hotScene", hot)
                doRebuild()
            }
        }.start()
    }

    /**
     * Actors are destroyed before the scene context they depend on. Rebuild order is scene, then
     * controller, then actors.
     */
    private fun doRebuild() {
        start("doRebuild")
        actorSpawner.destroy()
        sceneContext.destroy()
        sceneContext.update()
        contextController.update()
        actorSpawner.build()

        if (isPlay) contextController.hurryUpActors(15f)
        runReadyAction()
    }
}
