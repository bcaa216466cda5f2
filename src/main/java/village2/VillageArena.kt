/*
 * Builds, runs and tears down the village's animated cast, and reacts to changes in the landscape
 * around it. The lifecycle runs in order: doInit registers parts, doStart creates the scene
 * context and spawner and schedules a first rebuild, doAfterAttach builds paths and the cast and
 * launches their routines, and doDetach and doDispose undo all of this. Landscape context deltas,
 * the rain amount and the ignore-actors flag arrive through listeners. Any rebuild they trigger is
 * debounced by a counter that is checked inside a timeout. handleCommand maps command strings to
 * one-off scenes, and most of them wait until the needed actors have loaded before resetting them
 * and running scripts.
 */
package village2

import asset.LoadedAsset
import character.Character
import dice.Dice
import path.PathNetwork
import rnd.RandomUtil
import rnd.WeightedChoice
import rs.core.MpLogger
import rs.core.event.DeltaEvent
import rs.core.p
import rs.core.task.ParallelTask
import rs.core.task.Task
import rs.lib.mp.gl.actor.ActorContainer
import rs.lib.mp.gl.actor.ActorLayering
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.TrackLine
import rs.lib.mp.pixi.Stage
import rs.lib.mp.spine.RsSpineManager
import rs.lib.mp.ui.UiText
import stage.Ambience
import nativeland.LandscapeArena
import stage.StageActor
import stage.StageScript
import timekit.TimeKit
import util.Clock
import platform.DebugFlags
import util.Direction
import village.script.PersonPartScript as AnimalPartScript
import village.animal.Pose
import village.animal.RunAnimationScript
import village.bench.BenchController
import village.bird.BirdScript
import village.bird.Birds
import village.bug.Bug
import village.bug.BugScript
import village.bug.Bugs
import village.butterfly.Butterflies
import village.butterfly.Butterfly
import village.butterfly.ButterflyScript
import village.cat.Cat
import village.cat.CatBootsScene
import village.cat.CatRoofScene
import village.cat.CatScript
import village.cat.CatTestScript
import village.chicken.ChickenFlock
import village.cow.Cow
import village.cow.CowScript
import village.cow.CowTestScript
import village.grandpadog.Dog
import village.dog.DogFindScript
import village.dog.DogScript
import village.dog.DogTestScript
import village.dragon.Dragon
import village.dragon.DragonScript
import village.dragonfly.Dragonflies
import village.dragonfly.Dragonfly
import village.dragonfly.DragonflyScript
import village.garden.Garden
import village.grandma.Grandma
import village.grandma.GrandmaGiftScript
import village.grandma.GrandmaScript
import village.grandma.GrandmaTestScript
import village.grandma.GrandmaYogaScript
import village.grandma.MonaScript
import village.grandpa.ArtistScript
import app.fishing.WoodcutterScene as AxeScript
import village.grandpa.BenchScript
import app.fishing.BenchChickenScene
import app.fishing.GrandpaWell as BucketScript
import app.fishing.CoffeeScene as CupScript
import village.grandpa.DuckScript
import village.grandpa.ExerciseScript
import village.grandpa.FishingScript
import app.fishing.Grandpa
import village.grandpa.GrandpaGiftScript
import village.grandpa.GrandpaScript
import village.grandpa.GrandpaTestScript
import app.fishing.WinterFishingScene as IceFishingScript
import village.grandpa.KiteScript
import village.grandpa.MushroomScript
import village.grandpa.PigChaseScript
import village.grandpa.PullupsScript
import village.grandpa.ScytheScript
import village.grandpa.SkatingScript
import app.fishing.GrandpaSkiScene as SkiScript
import app.fishing.GrandpaSledding as SleighScript
import village.grandpa.SnowmanScript
import village.grandpa.SpadeScript
import village.grandpa.SunbatheScript
import village.grandpa.SwimScript
import app.fishing.ShamanScene as TambourineScript
import village.grandpa.TreeScript
import village.grandpa.TurnsScript
import village.ground.VillageGround
import village.ground.VillageLanes
import village.horse.Horse
import village.horse.HorseCartScript
import village.horse.HorseScript
import village.horse.HorseTestScript
import village.interaction.CatPlayInteraction
import village.interaction.DogInteraction
import village.interaction.PattyCakeInteraction
import village.interaction.PhotoInteraction
import village.interaction.SausageInteraction
import village.interaction.SnowballInteraction
import village.interaction.StickInteraction
import village.interaction.SugarInteraction
import village.interaction.SwingInteraction
import village.moroz.Gift
import village.moroz.Gifts
import village.moroz.Moroz
import village.moroz.MorozRideThrough
import village.moroz.Santa
import village.moroz.SantaFlyThrough
import village.script.PersonPartScript as PartScript
import village.motion.WalkToScript
import village.mouse.Mice
import village.mouse.Mouse
import village.mouse.MouseScript
import village.pig.Pig
import village.playground.Playground
import village.script.PersonPartScript
import village.stork.FirstStorkScript
import village.stork.SecondStorkScript
import village.stork.StorkBabyScript
import village.stork.Storks
import village.tractor.Tractor
import village.tractor.TractorScript
import village.ufo.Ufo
import village.ufo.UfoAlienScript
import village.ufo.UfoFlightScript
import village.witch.Witch
import village.witch.WitchScript
import village.witch.Yaga
import village.witch.YagaScript
import village.yard.YardPart
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import yo.lib.mp.model.landscape.LandscapeInfoDelta
import kotlin.math.max
import kotlin.math.min

/**
 * Arena for the village scene. It owns the scene context and actor spawner, converts weather rain
 * into a 0..4 level, and debounces actor rebuilds.
 * It is also the stage arena of the village: it creates, launches and commands the cast.
 */
class VillageArena : LandscapeArena() {

    /**
     * Created at the very start of createActors and uninitialized until then, which is why
     * onLandscapeContextChange checks isInitialized before updating it.
     */
    lateinit var chickenFlock: ChickenFlock
    /**
     * Assigned in doAfterAttach just before the cast is created; calling getBench earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var benchController: BenchController

    fun getBench() = benchController

    fun getChickens() = chickenFlock

    /**
     * Returns the arena itself, so callers that ask for the layout get the same object that owns
     * the lanes and the path network.
     */
    fun getLayout() = this

    /** The bench seats, from the bench's left end. */
    fun getBenchX(slot: Int) = BenchController.SEAT_X + slot * BenchController.SEAT_STEP
    /**
     * The cast fields below are reassigned on every createActors call. A hidden-actors toggle
     * replaces each of them with a new instance, so a reference held across that toggle points at
     * a disposed actor.
     */
    lateinit var grandpa: Grandpa
        private set
    lateinit var grandma: Grandma
        private set
    lateinit var dog: Dog
    lateinit var cat: Cat
    lateinit var horse: Horse
    lateinit var cow: Cow
    lateinit var pig: Pig
    lateinit var tractor: Tractor
    lateinit var ufo: Ufo
    lateinit var yaga: Yaga
    lateinit var witch: Witch
    lateinit var dragon: Dragon
    lateinit var santa: Santa
    lateinit var moroz: Moroz
    /**
     * A second Cat instance, told apart only by the name "cat2"; runCatFight resets it alongside
     * the main cat.
     */
    lateinit var cat2: Cat

    /**
     * Must stay declared before lanes. Property initializers run top to bottom, and lanes calls
     * getPathNetwork, which reads pathBuilder, so reordering them would reach pathBuilder before
     * it is set.
     */
    private val pathBuilder = PathBuilder(this)
    private val lanes = VillageLanes(getPathNetwork())
    val director = VillageDirector(this)
    val events = VillageEvents()
    val playground = Playground()
    private val decor = VillageDecor()
    val life = VillageLife()
    val yard = YardPart()
    /**
     * Every character created by createActors, in creation order. resetActors and disposeActors
     * walk this list, and the chicken flock is handled on its own because it is not in it.
     */
    private val actors = ArrayList<Character>()
    /**
     * Stopped first in doDetach, before the content and actors are disposed.
     */
    val scheduler = ActivityScheduler(this)
    val storks = Storks()
    val butterflies = Butterflies()
    private val dragonflies = Dragonflies()
    private val bugs = Bugs()
    private val birds = Birds()
    private val garden = Garden()
    private val mice = Mice()
    val gifts = Gifts()
    private val infoText = UiText("info")

    /** Clears the info panel (a pet's game takes the screen). */
    fun hideInfo() {
        infoText.text = ""
    }
    val villageState = VillageState(this)

    val eventDispatcher = EventDispatcher<Unit>()
    /**
     * Fired with the new level, and only when onRainLevelChange computes a value different from
     * the stored rain.
     */
    val rainChangedEvent = Event<Int>()
    val soundRequestEvent = Event<SoundRequest>()
    val soundRemoveRequestEvent = Event<String>()

    /**
     * Set in doStart. Reading it before then throws, and this includes listener code that runs
     * early.
     */
    lateinit var sceneContext: SceneContext
        private set

    val contextController = ContextController(this)
    /**
     * The last rain level computed by onRainLevelChange, always in 0..4. It starts at 0, so a
     * first reading with no rain fires no event.
     */
    var rain: Int = 0

    lateinit var actorSpawner: ActorSpawner
        private set

    /**
     * Incremented on every onIgnoreActorsChange call. Each scheduled timeout remembers the value
     * it saw and rebuilds only if no later request has come in since.
     */
    private var rebuildRequestCount: Int = 0

    override fun doStart() {
        super.doStart()

        // The scene context is created and started before the spawner, and doDispose disposes them
        // in the reverse order.
        sceneContext = SceneContext(this)
        sceneContext.doStart()

        actorSpawner = ActorSpawner(this)
        actorSpawner.doStart()

        // Schedules the first rebuild through the same debounced path used later. force is false
        // here, so an active hotScene action or ignoreActors lengthens the delay.
        onIgnoreActorsChange(false)

        // Reads the current rain once, so the rain field holds the right level before any listener
        // is attached.
        onRainLevelChange(false)
        // Listeners are added last, after the spawner and scene context exist, because every
        // handler dereferences them.
        context.landscapeContextChange.add(::onLandscapeContextChange)
        context.weather.rain.onChange += ::onRainLevelChange
        context.ignoreActors.onChange += ::onIgnoreActorsChange
        context.checkContent()
    }

    /**
     * This undoes doStart in reverse order. Listeners are removed first, so no change handler runs
     * against a disposed spawner or scene context.
     * A second dispose throws instead of releasing assets twice. Assets are released before
     * super.doDispose, and the spine manager is disposed after it.
     */
    override fun doDispose() {
        p("[" + getRenderer().name + "] === VillageArena.doDispose()")
        if (disposed) {
            throw IllegalStateException("VillageArena is already disposed")
        }
        context.ignoreActors.onChange -= ::onIgnoreActorsChange
        context.weather.rain.onChange -= ::onRainLevelChange
        context.landscapeContextChange.remove(::onLandscapeContextChange)
        // The spawner is disposed before the scene context, the reverse of the order in which
        // doStart created them.
        actorSpawner.doDispose()
        sceneContext.doDispose()
        getAssets().release()
        // Removes the actors-hidden listener that doInit registered.
        DebugFlags.getActorsHidden().remove(::onActorsHiddenChange)
        super.doDispose()
        getSpineManager().dispose()
        p("[" + getRenderer().name + "] === ~VillageArena.doDispose()")
    }

    public override fun doAdded(stage: Stage) {
        super.doAdded(stage)
        // The scene context is attached after the base class and detached before it in doRemoved,
        // so it only sees the stage while the arena is on it.
        sceneContext.doAdded(stage)
    }

    public override fun doRemoved() {
        sceneContext.doRemoved()
        super.doRemoved()
    }

    /**
     * The spawner sees every delta first. A season change schedules a full rebuild and returns, so
     * the apartment, sky and offset updates below are skipped for that delta.
     * The flock updates only when the season changed or the whole context did; it exists only
     * after attach.
     */
    private fun onLandscapeContextChange(delta: DeltaEvent?) {
        // The cast assumes every event here carries a LandscapeContextDelta.
        val contextDelta = delta!!.delta as LandscapeContextDelta
        // Example: a delta with only the season flag set updates the flock here, then also takes
        // the season branch below, which schedules a rebuild and returns.
        if ((contextDelta.all || contextDelta.season) && ::chickenFlock.isInitialized) {
            chickenFlock.updateSeason()
        }
        // Runs before any early return, so the spawner sees every delta, season deltas included.
        actorSpawner.onContextChange(delta)
        if (delta.has(DeltaEvent.CAMERA)) {
            sceneContext.ui.onCameraChange()
        }
        if (delta.has(DeltaEvent.SEASON)) {
            // Passing force as true ignores the hotScene action. A season change therefore waits
            // the short delay unless ignoreActors is set.
            onIgnoreActorsChange(true)
            return
        }
        if (delta.has(DeltaEvent.APARTMENT)) {
            actorSpawner.handleApartmentChanged()
        }
        // A TIME change updates the sky only when DAY did not change as well. For example, a delta
        // with TIME and DAY but no WEATHER leaves the sky as it is here.
        if (delta.has(DeltaEvent.WEATHER) || delta.has(DeltaEvent.SEASON) || (delta.has(DeltaEvent.TIME) && !delta.has(DeltaEvent.DAY))) {
            sceneContext.updateSky()
        }
        if (delta.hasAny(DeltaEvent.WEATHER, DeltaEvent.WIND, DeltaEvent.SEASON)) {
            // In practice this is reached by WEATHER or WIND changes, because SEASON deltas have
            // already returned above.
            sceneContext.updateGlinkaOffset()
        }
    }

    override fun doAfterDraw(delta: Long, count: Int) {
        super.doAfterDraw(delta, count)
        // Forwards each frame's after-draw call to the scene context once the base class has run.
        sceneContext.doAfterDraw(delta, count)
    }

    /**
     * Maps the weather's rain amount to an integer level: multiply by 5, truncate toward zero,
     * then clamp to 0..4, with null counting as 0. Examples: 0.19 gives 0.95, which is level 0;
     * 0.5 gives 2; 0.95 gives 4.75, which is level 4; 1.0 gives 5, clamped to 4. The argument is
     * ignored, and the value is always read from the context.
     */
    private fun onRainLevelChange(e: Any?) {
        val rain = context.weather.rain.value ?: 0f
        val newRain = max(0, min(4, (rain.toDouble() * 5.0).toInt()))
        // The event fires only on an actual change of level, so rain changes that stay within one
        // band stay silent.
        if (this.rain != newRain) {
            this.rain = newRain
            rainChangedEvent(newRain)
        }
    }

    /**
     * Schedules a full actor rebuild after a delay of 1600 when hot, or 800 otherwise. hot is true
     * when ignoreActors is set, or, when force is false, when the landscape's hotScene action is
     * on. Only the latest call rebuilds: three quick calls take the counter to 1, 2 and 3, and the
     * timeouts holding 1 and 2 see the mismatch and do nothing.
     */
    fun onIgnoreActorsChange(force: Boolean) {
        rebuildRequestCount++
        val requestIndex = rebuildRequestCount
        val hot = (!force && LandscapeActionsModel(this@VillageArena).hasAction("hotScene")) || context.ignoreActors.value
        start("timeout")
        Timeout((if (hot) 1f else 0f) * 800 + 800) {
            // The disposed check keeps a timeout that fires after doDispose from rebuilding an
            // arena that has already been torn down.
            if (rebuildRequestCount == requestIndex && !disposed) {
                // The stored hotScene feature takes the hot value computed when the request was
                // made, not when the timeout fires.
                LandscapeActionsModel(this@VillageArena).updateFeature("hotScene", hot)
                doRebuild()
            }
        }.start()
    }

    /**
     * Destroys the spawner and then the scene context, refreshes the scene context and the
     * controller, and only then builds the spawner again, so the build runs against the refreshed
     * context.
     */
    private fun doRebuild() {
        start("doRebuild")
        actorSpawner.destroy()
        sceneContext.destroy()
        sceneContext.update()
        contextController.update()
        actorSpawner.build()

        // Only in play mode are the new actors hurried, with 15, before the ready action runs.
        if (isPlay) contextController.hurryUpActors(15f)
        runReadyAction()
    }


    /**
     * Casts the landscape, so it throws ClassCastException if the arena sits in any other
     * landscape type.
     */
    val villageLandscape: VillageLandscape
        get() = getLandscape() as VillageLandscape

    override fun getLanes(): VillageLanes {
        return lanes
    }

    override fun getPathNetwork(): PathNetwork {
        return pathBuilder.getNetwork()
    }

    /**
     * first() throws NoSuchElementException when no WellLandscape part exists;
     * VillageLandscape.doInit adds exactly one.
     */
    fun getWell() = getParts().filterIsInstance<WellLandscape>().first()

    /** Grandpa's scenes walk the village's roads: its walk network. */
    fun getRoadNetwork() = getPathNetwork()

    /** A village sound's path by its file name. */
    fun resolveSound(name: String) = "village/$name"

    override fun doCreateContent(): DisplayObject {
        // A plain ActorContainer named "arena". doAfterAttach installs ActorLayering on it, and
        // createActors adds every cast member to it as a child.
        val content = ActorContainer()
        content.name = "arena"
        return content
    }

    override fun doInit() {
        logName = "arena"
        // Assets start out playing or paused to match the arena's play state, and doPausedChange
        // keeps them in step afterwards.
        getAssets().setPlaying(isPlaying())
        setSpineManager(RsSpineManager(getRenderer()))
        // Listens to the debug actors-hidden flag; doDispose removes this listener.
        DebugFlags.getActorsHidden().add(::onActorsHiddenChange)
        setAutoPlay(true)
        // Registers the parts in this order. Each one is a field created together with the arena.
        addPart(events)
        addPart(playground)
        addPart(decor)
        addPart(life)
        addPart(yard)
        addPart(storks)
        addPart(butterflies)
        addPart(dragonflies)
        addPart(bugs)
        addPart(birds)
        addPart(garden)
        addPart(mice)
        addPart(gifts)
    }

    override fun doAfterAttach() {
        p("[" + getRenderer().name + "] === VillageArena.doAfterAttach()")
        // Layering is installed on the content before any actor is added to it.
        ActorLayering.install(getContent())
        // The lanes attach and the path network is rebuilt before the cast exists, so the actors
        // created below see current paths.
        getLanes().attach(villageLandscape)
        pathBuilder.update()
        // The weather listener added here is removed in doDetach. The direct call below gives the
        // initial state.
        getLandscape().getModel().getMomentModel().getWeather().onChange.add(::onWeatherChange)
        // The ambience follows the weather from the start, not only from its first change.
        onWeatherChange(null)
        // A new bench controller is created on every attach, before the cast, so it is in place
        // when the actors start.
        benchController = BenchController(getModel())
        // Create, then launch. launchActors calls routine starters on the lateinit fields that
        // createActors fills.
        createActors()
        launchActors()
        if (MpLogger.rd) {
            onDebugAttach()
        }
        p("[" + getRenderer().name + "] === ~VillageArena.doAfterAttach()")
    }

    /**
     * Relaunches only when the landscape has a defined hidden time and stayed hidden longer than
     * relaunchTimeoutMs. Example with MpLogger.rd false: hidden at 10000 and appearing at 320000
     * gives 310000, which is over 300000, so the actors are reset and launched again. A shorter
     * absence leaves them running as they were.
     */
    override fun doAppear() {
        p("VillageArena.doAppear()")
        // Relaunch the actors when the landscape was hidden long enough
        if (!TimeKit.isUndefined(getLandscape().getHiddenTime())
            && Clock.now() - getLandscape().getHiddenTime() > relaunchTimeoutMs
        ) {
            // A running village event is cancelled before the reset, so the relaunched actors do
            // not stay tied to it.
            if (events.isRunning()) {
                events.cancel()
            }
            resetActors()
            launchActors()
        }
    }

    override fun doDisappear() {
        p("VillageArena.doDisappear()")
    }

    override fun doDetach() {
        p("[" + getRenderer().name + "] === VillageArena.doDetach()")
        scheduler.stop()
        // Content children are disposed before disposeActors, which skips any actor already marked
        // as disposed.
        getContent().disposeChildren()
        disposeActors()
        getLandscape().getModel().getMomentModel().getWeather().onChange.remove(::onWeatherChange)
        // Stops every ambience sound, including the rain sound that onWeatherChange started, then
        // clears them.
        getAmbience().stopAll()
        getAmbience().clear()
        p("[" + getRenderer().name + "] === ~VillageArena.doDetach()")
    }

    override fun doLandscapeInfoChange(delta: LandscapeInfoDelta) {
        // Landscape info changes rebuild only the path network; the actors are left alone here.
        pathBuilder.update()
    }

    override fun doPausedChange(paused: Boolean) {
        getAssets().setPlaying(!paused)
    }

    /**
     * Builds the chicken flock and one instance of each cast member. Each actor is added to the
     * content, then to the actors list, then to its field, and nothing is started here because
     * launchActors does that. onActorsHiddenChange calls disposeActors first, which clears the
     * list before a new cast is added.
     */
    private fun createActors() {
        // Created first, so onLandscapeContextChange's isInitialized check passes from this point
        // on.
        chickenFlock = ChickenFlock(this)

        val grandpa = Grandpa(this)
        getContent().addChild(grandpa)
        actors.add(grandpa)
        this.grandpa = grandpa

        val grandma = Grandma(this)
        getContent().addChild(grandma)
        actors.add(grandma)
        this.grandma = grandma

        val dog = Dog(this)
        getContent().addChild(dog)
        actors.add(dog)
        this.dog = dog

        val cat = Cat(this)
        getContent().addChild(cat)
        actors.add(cat)
        this.cat = cat

        val horse = Horse(this)
        getContent().addChild(horse)
        actors.add(horse)
        this.horse = horse

        val cow = Cow(this)
        getContent().addChild(cow)
        actors.add(cow)
        this.cow = cow

        val pig = Pig(this)
        getContent().addChild(pig)
        actors.add(pig)
        this.pig = pig

        val tractor = Tractor(this)
        getContent().addChild(tractor)
        actors.add(tractor)
        this.tractor = tractor

        val ufo = Ufo(this)
        getContent().addChild(ufo)
        actors.add(ufo)
        this.ufo = ufo

        val yaga = Yaga(this)
        getContent().addChild(yaga)
        actors.add(yaga)
        this.yaga = yaga

        val witch = Witch(this)
        getContent().addChild(witch)
        actors.add(witch)
        this.witch = witch

        val dragon = Dragon(this)
        getContent().addChild(dragon)
        actors.add(dragon)
        this.dragon = dragon

        val santa = Santa(this)
        getContent().addChild(santa)
        actors.add(santa)
        this.santa = santa

        val moroz = Moroz(this)
        getContent().addChild(moroz)
        actors.add(moroz)
        this.moroz = moroz

        val cat2 = Cat(this)
        cat2.name = "cat2"
        getContent().addChild(cat2)
        actors.add(cat2)
        this.cat2 = cat2
    }

    private fun onDebugAttach() {}

    private fun resetActors() {
        // The flock is reset on its own because it is not in the actors list.
        chickenFlock.reset()
        for (actor in actors) {
            actor.reset()
        }
    }

    private fun disposeActors() {
        p("VillageArena.disposeActors()")
        chickenFlock.dispose()

        for (actor in actors) {
            // Actors may already be disposed through the content in doDetach, and those are
            // skipped.
            if (!actor.isDisposed) {
                actor.dispose()
            }
        }
        // createActors makes a new cast, so the disposed one is not kept.
        actors.clear()
    }

    /**
     * Starts each routine unless actors are hidden or the debug static or preview mode is on. pig,
     * dragon and cat2 are created but not started here.
     */
    private fun launchActors() {
        p("VillageArena.launchActors()")
        if (!DebugFlags.getActorsHidden().getValue() && !DebugFlags.isStaticMode && !DebugFlags.isPreviewMode) {
            chickenFlock.start()
            grandpa.startDailyRoutine()
            grandma.startHousework()
            dog.startGuarding()
            cat.startWandering()
            cow.startGrazing()
            horse.startGrazing()
            tractor.startTrips()
            ufo.startVisits()
            yaga.startFlights()
            witch.startFlights()
            moroz.startTrips()
            santa.startTrips()
        }
    }

    /**
     * The work is posted to the engine's thread controller instead of running inside the listener.
     * Hiding disposes the cast and builds a fresh, idle one; showing launches that cast. Toggling
     * true and then false leaves new actor instances running their routines.
     */
    fun onActorsHiddenChange(value: Boolean) {
        getEngine().threadController.post {
            if (value) {
                disposeActors()
                createActors()
            } else {
                launchActors()
            }
        }
    }

    /**
     * Starts the "rain" ambience only when it is not already playing, so repeated weather updates
     * during rain do not start it again. Any non-rain precipitation, or none at all, stops it.
     */
    private fun onWeatherChange(value: Any?) {
        if (getModel().getMomentModel().getWeather().current.precipitation.isRain()) {
            if (!getAmbience().isPlaying("rain")) {
                getAmbience().play(Ambience.Sound("rain", null), 8000)
            }
            return
        }
        getAmbience().stop("rain")
    }

    /**
     * Loads the flock, the storks and most of the cast in parallel, and starts the task before
     * returning it. It reads lateinit cast fields, so it only works after createActors has run.
     * pig, tractor, dragon, santa, moroz and cat2 are not included.
     */
    fun createPreloadTask(): Task {
        val task = ParallelTask()
        task.addOrNot(storks.loadTask())
        task.addOrNot(grandpa.requestLoad())
        task.addOrNot(grandma.requestLoad())
        task.addOrNot(chickenFlock.loadTask())
        task.addOrNot(cat.requestLoad())
        task.addOrNot(dog.requestLoad())
        task.addOrNot(cow.requestLoad())
        task.addOrNot(horse.requestLoad())
        task.addOrNot(ufo.requestLoad())
        task.addOrNot(yaga.requestLoad())
        task.addOrNot(witch.requestLoad())
        // A throwaway butterfly exists only so the butterfly assets get loaded; it is disposed as
        // soon as they are.
        val butterfly = Butterfly(butterflies, Butterfly.Kind.BUTTERFLY)
        task.addOrNot(butterfly.whenLoaded { butterfly.dispose() })
        task.start()
        return task
    }

    fun loadAsset(path: String): LoadedAsset {
        return getAssets().get(path)
    }

    /**
     * Prefixes "village/" to the path; for example, "cow/cow.json" loads "village/cow/cow.json".
     */
    fun loadVillageAsset(path: String): LoadedAsset {
        return loadAsset("village/" + path)
    }

    /**
     * Adds or removes a track line that follows the actor. Nothing changes when the actor already
     * has a trace and enable is true, or has none and enable is false.
     */
    fun setActorTrace(actor: Character, enable: Boolean) {
        if ((actor.getTrace() != null) == enable) {
            return
        }
        if (enable) {
            val trace = TrackLine(getLandscape().projector, getContent())
            val scale = 255f
            // The components come out as red 0, green 255 and blue 51 (255 times 0.2), each capped
            // at 255, so the packed color is 0x00FF33.
            val red = min((0.0f * scale).toInt(), 255)
            val green = min((scale * 1.0f).toInt(), 255)
            val blue = min((scale * 0.2f).toInt(), 255)
            trace.color = blue or ((red shl 16) or (green shl 8))
            trace.alpha = 1.0f
            trace.setThickness(2.0f)
            trace.name = actor.name + "_trace"
            getContent().addChild(trace)
            actor.setTrace(trace)
            return
        }
        val content = getContent()
        // checkNotNull holds here because the early return above ensures a trace exists whenever
        // tracing is being turned off.
        val trace = checkNotNull(actor.getTrace())
        content.removeChild(trace)
        actor.setTrace(null)
    }

    private fun spawnBird(name: String) {
        // The bird joins the content only after its assets load, and then runs its script.
        birds.createBird(name).whenLoaded { bird ->
            bird.activate()
            getContent().addChild(bird)
            bird.runScript(BirdScript())
        }
    }

    /**
     * Keeps a single gift: clear drops any earlier gifts before the new one is placed at worldX 0
     * above the road. When findFreeSlot returns -1, the gift takes slot 0. It is added to the
     * gifts at once, but becomes visible with its idle animation only after loading.
     */
    private fun createGift(actor: StageActor) {
        gifts.clear()
        val gift = Gift(this)
        gift.setState(Gift.State.WAITING_FOR_UNWRAP)
        gift.worldX = 0.0f
        gift.setLayer(VillageGround.Layer.ABOVE_ROAD)
        gift.direction = 1
        gift.setSlot(gifts.findFreeSlot(actor))
        if (gift.getSlot() == -1) {
            gift.setSlot(0)
        }
        gift.whenLoaded {
            val loaded = it as Gift
            loaded.isVisible = true
            loaded.playAnimation("idle")
        }
        gifts.add(gift)
    }

    /**
     * Waits for the actor to load, then puts it at worldX -200 facing direction 2 above the road,
     * resets its state and launches the script.
     */
    private fun enterWithScript(actor: StageActor, script: StageScript) {
        actor.whenLoaded {
            actor.activate()
            actor.worldX = -200.0f
            actor.resetState()
            actor.direction = 2
            actor.setLayer(VillageGround.Layer.ABOVE_ROAD)
            actor.launchScript(script)
        }
    }

    /**
     * If no gift is found for grandpa, the scene is silently skipped. startGrandmaScene throws
     * IllegalStateException through checkNotNull in the same case.
     */
    private fun startGrandpaScene() {
        createGift(grandpa)
        val script = GrandpaScript()
        val gift = gifts.findGiftFor("grandpa") ?: return
        script.setActor(this.grandpa)
        script.add(PersonPartScript(GrandpaGiftScript.Unwrap(this.grandpa, gift)))
        enterWithScript(grandpa, script)
    }

    private fun startGrandmaScene() {
        createGift(grandma)
        val script = GrandmaScript()
        val gift = checkNotNull(gifts.findGiftFor("grandma"))
        script.setActor(this.grandma)
        script.add(PersonPartScript(GrandmaGiftScript.Unwrap(this.grandma, gift)))
        enterWithScript(grandma, script)
    }

    /**
     * Waits for grandpa and the dog to load, resets both and gives grandpa a SausageInteraction.
     * When flags has bit value 1, the dog plays its part and then a follow-up script, and leaves
     * the interaction in that script's callback. Otherwise the dog stands facing opposite the
     * interaction's direction, and its script checks at start that it can join. Grandpa's part
     * gets the same flags, and he leaves the interaction when his script ends.
     */
    private fun runSausage(flags: UInt) {
        grandpa.whenLoaded {
            dog.whenLoaded {
                grandpa.reset()
                dog.reset()
                dog.setLayer(VillageGround.Layer.ABOVE_ROAD)
                val interaction: DogInteraction = SausageInteraction(grandpa, dog)
                interaction.prepare()
                grandpa.setInteractionName("dog_eats_sausage")
                grandpa.setInteraction(interaction)
                // Bit 1 of the flags lets the dog join the interaction right away
                if ((flags and 1u) != 0u) {
                    dog.setPose(Pose.STAND)
                    dog.setInteractionName("dog_eats_sausage")
                    dog.activate()
                    val script = DogScript()
                    script.add(PartScript(interaction.DogPart()))
                    script.addThen(SausageDogScript(flags, this, "dog_eats_sausage")) {
                        dog.exitInteraction()
                    }
                    dog.runScript(script)
                } else {
                    dog.setPose(Pose.STAND)
                    dog.direction = Direction.reverse(interaction.getDirection())
                    dog.setLayer(interaction.getLayer())
                    val script = DogScript(dog)
                    script.doOnStart {
                        // check throws IllegalStateException if the dog cannot take the
                        // interaction at the moment its script starts.
                        check(dog.canInteract("dog_eats_sausage"))
                    }
                    dog.runScript(script)
                }
                val grandpaScript = GrandpaScript()
                grandpaScript.setActor(grandpa)
                val part = PersonPartScript(interaction.GrandpaPart())
                part.setFlags(flags)
                grandpaScript.add(part)
                grandpa.runScript(grandpaScript) {
                    grandpa.exitInteraction()
                }
            }
        }
    }

    /**
     * Follows runSausage with a SugarInteraction under the same interaction name. Here the dog's
     * direction is set before the branch, and in the joined case the dog has no exit callback.
     */
    private fun runSugarScene(flags: UInt) {
        grandpa.whenLoaded {
            dog.whenLoaded {
                grandpa.reset()
                dog.reset()
                dog.setLayer(VillageGround.Layer.ABOVE_ROAD)
                val interaction: DogInteraction = SugarInteraction(grandpa, dog)
                interaction.prepare()
                grandpa.setInteractionName("dog_eats_sausage")
                grandpa.setInteraction(interaction)
                dog.direction = Direction.reverse(interaction.getDirection())
                if ((flags and 1u) != 0u) {
                    dog.activate()
                    dog.setInteractionName("dog_eats_sausage")
                    val script = DogScript()
                    script.add(PartScript(interaction.DogPart()))
                    script.add(SugarDogScript(flags, this, "dog_eats_sausage"))
                    dog.runScript(script)
                } else {
                    val script = DogScript(dog)
                    script.doOnStart {
                        check(dog.canInteract("dog_eats_sausage"))
                    }
                    dog.runScript(script)
                }
                val grandpaScript = GrandpaScript()
                grandpaScript.setActor(grandpa)
                val part = PersonPartScript(interaction.GrandpaPart())
                part.setFlags(flags)
                grandpaScript.add(part)
                grandpa.runScript(grandpaScript) {
                    grandpa.exitInteraction()
                }
            }
        }
    }

    /**
     * Stick play. When MpLogger.rd is true the interaction is cut to one round. Unlike the food
     * scenes, interaction.start() runs before grandpa's script.
     */
    private fun runDogPlay(flags: UInt) {
        grandpa.whenLoaded {
            dog.whenLoaded {
                grandpa.reset()
                dog.reset()
                val layer = VillageGround.Layer.ABOVE_ROAD
                dog.setLayer(layer)
                val interaction = StickInteraction(grandpa, dog)
                interaction.prepare()
                if (MpLogger.rd) {
                    interaction.setRounds(1)
                }
                grandpa.setInteractionName("play_dog_stick")
                grandpa.setInteraction(interaction)
                dog.direction = Direction.reverse(interaction.getDirection())
                if ((flags and 1u) != 0u) {
                    dog.setInteractionName("play_dog_stick")
                    dog.activate()
                    val script = DogScript()
                    script.setFlags(flags)
                    script.add(PartScript(interaction.DogPart()))
                    script.add(StickDogScript(flags, this, "play_dog_stick"))
                    dog.runScript(script)
                } else {
                    // While waiting, the dog sits 200 from the interaction point on the side its
                    // direction points to. For example, with an interaction X of 500 and a
                    // direction whose sign is +1, the dog's worldX is 700.
                    dog.setLayer(layer)
                    dog.direction = interaction.getDirection()
                    dog.worldX = interaction.getX() + Direction.sign(interaction.getDirection()) * 200.0f
                    val script = DogScript(dog)
                    script.setStartPose(Pose.SIT)
                    script.doOnStart {
                        check(dog.canInteract("play_dog_stick"))
                    }
                    dog.runScript(script)
                }
                interaction.start()
                val grandpaScript = GrandpaScript()
                grandpaScript.setActor(grandpa)
                val part = PersonPartScript(interaction.GrandpaPart())
                part.setFlags(flags)
                grandpaScript.add(part)
                grandpa.runScript(grandpaScript) {
                    grandpa.exitInteraction()
                }
            }
        }
    }

    /**
     * Pairs grandpa and grandma in a patty-cake interaction. Both parts carry the interaction key
     * as their tag and the same flags, and both exit when they finish. Grandma's part is played as
     * a scene, while grandpa's goes into a fresh GrandpaScript through addStep.
     */
    fun runPattyCake(flags: UInt = 0u) {
        grandpa.whenLoaded {
            grandma.whenLoaded {
                grandpa.reset()
                grandma.reset()
                val interaction = PattyCakeInteraction(grandpa, grandma)
                interaction.prepare()
                grandpa.setInteractionName(interaction.getKey())
                grandpa.setInteraction(interaction)
                val grandmaPart = PersonPartScript(interaction.GrandmaPart())
                grandmaPart.setTag(interaction.getKey())
                grandmaPart.setFlags(flags)
                grandmaPart.setExitOnFinish(true)
                grandma.playScene(grandmaPart)
                val grandpaScript = GrandpaScript()
                grandpaScript.setActor(grandpa)
                val grandpaPart = PersonPartScript(interaction.GrandpaPart())
                grandpaPart.setTag(interaction.getKey())
                grandpaPart.setFlags(flags)
                grandpaPart.setExitOnFinish(true)
                grandpaScript.addStep(grandpaPart)
                grandpa.runScript(grandpaScript)
            }
        }
    }

    /**
     * Same setup as runPattyCake with a PhotoInteraction, except that grandpa's part is added with
     * add instead of addStep.
     */
    fun runPhotoScene(flags: UInt = 0u) {
        grandpa.whenLoaded {
            grandma.whenLoaded {
                grandpa.reset()
                grandma.reset()
                val interaction = PhotoInteraction(grandpa, grandma)
                interaction.prepare()
                grandpa.setInteractionName(interaction.getKey())
                grandpa.setInteraction(interaction)
                val grandmaPart = PersonPartScript(interaction.GrandmaPart())
                grandmaPart.setTag(interaction.getKey())
                grandmaPart.setFlags(flags)
                grandmaPart.setExitOnFinish(true)
                grandma.playScene(grandmaPart)
                val grandpaScript = GrandpaScript()
                grandpaScript.setActor(grandpa)
                val grandpaPart = PersonPartScript(interaction.GrandpaPart())
                grandpaPart.setTag(interaction.getKey())
                grandpaPart.setFlags(flags)
                grandpaPart.setExitOnFinish(true)
                grandpaScript.add(grandpaPart)
                grandpa.runScript(grandpaScript)
            }
        }
    }

    /**
     * Same setup as runPhotoScene, with a SnowballInteraction.
     */
    fun runSnowballScene(flags: UInt = 0u) {
        grandpa.whenLoaded {
            grandma.whenLoaded {
                grandpa.reset()
                grandma.reset()
                val interaction = SnowballInteraction(grandpa, grandma)
                interaction.prepare()
                grandpa.setInteractionName(interaction.getKey())
                grandpa.setInteraction(interaction)
                val grandmaPart = PersonPartScript(interaction.GrandmaPart())
                grandmaPart.setTag(interaction.getKey())
                grandmaPart.setFlags(flags)
                grandmaPart.setExitOnFinish(true)
                grandma.playScene(grandmaPart)
                val grandpaScript = GrandpaScript()
                grandpaScript.setActor(grandpa)
                val grandpaPart = PersonPartScript(interaction.GrandpaPart())
                grandpaPart.setTag(interaction.getKey())
                grandpaPart.setFlags(flags)
                grandpaPart.setExitOnFinish(true)
                grandpaScript.add(grandpaPart)
                grandpa.runScript(grandpaScript)
            }
        }
    }

    /**
     * Also waits for the playground's swing bar to load. This interaction gets no prepare call,
     * and grandma runs a GrandmaScript instead of playScene.
     */
    fun runSwingScene(flags: UInt = 0u) {
        playground.getSwingBar().whenLoaded {
            grandpa.whenLoaded {
                grandma.whenLoaded {
                    grandpa.reset()
                    grandma.reset()
                    val interaction = SwingInteraction(grandpa, grandma)
                    grandpa.setInteractionName(interaction.getKey())
                    grandpa.setInteraction(interaction)
                    val grandmaScript = GrandmaScript()
                    grandmaScript.setActor(grandma)
                    val grandmaPart = PersonPartScript(interaction.GrandmaPart())
                    grandmaPart.setTag(interaction.getKey())
                    grandmaPart.setFlags(flags)
                    grandmaPart.setExitOnFinish(true)
                    grandmaScript.add(grandmaPart)
                    grandma.runScript(grandmaScript)
                    val grandpaScript = GrandpaScript()
                    grandpaScript.setActor(grandpa)
                    val grandpaPart = PersonPartScript(interaction.GrandpaPart())
                    grandpaPart.setTag(interaction.getKey())
                    grandpaPart.setFlags(flags)
                    grandpaPart.setExitOnFinish(true)
                    grandpaScript.addStep(grandpaPart)
                    grandpa.runScript(grandpaScript)
                }
            }
        }
    }

    /**
     * Only flags exactly equal to 1 activates both and gives the cat its CatPart; a value such as
     * 3 takes the other branch even though bit value 1 is set. There, a cat that cannot interact
     * has its script cancelled, is sent to the tree layer facing direction 2 with a fresh
     * CatScript, and an IllegalStateException is thrown if it still cannot interact. Grandma's
     * part is played whenever no exception is thrown.
     */
    private fun runGrandmaCatPlay(flags: UInt) {
        grandma.whenLoaded {
            cat.whenLoaded {
                grandma.reset()
                cat.reset()
                val interaction = CatPlayInteraction(grandma, cat)
                grandma.setInteractionName(interaction.getKey())
                grandma.setInteraction(interaction)
                if (flags == 1u) {
                    grandma.activate()
                    grandma.resetState()
                    cat.activate()
                    val script = CatScript()
                    script.setTag(interaction.getKey())
                    script.setFlags(flags)
                    val part = PartScript(interaction.CatPart())
                    part.setFlags(flags)
                    script.add(part)
                    cat.runScript(script)
                } else if (!cat.canInteract("cat_play_grandma")) {
                    cat.script?.cancel()
                    cat.exitInteraction()
                    cat.direction = 2
                    cat.setLayer(VillageGround.Layer.TREE)
                    cat.runScript(CatScript(cat))
                    if (!cat.canInteract("cat_play_grandma")) {
                        throw IllegalStateException("cat is not allowed to play")
                    }
                }
                val grandmaPart = PersonPartScript(interaction.GrandmaPart())
                grandmaPart.setTag(interaction.getKey())
                grandmaPart.setFlags(flags)
                grandma.playScene(grandmaPart)
            }
        }
    }

    /**
     * Both actors must be loaded, although only grandma is reset and started; startClew receives
     * the flags.
     */
    private fun runClewScene(flags: UInt) {
        grandma.whenLoaded {
            cat.whenLoaded {
                grandma.reset()
                grandma.startClew(flags)
            }
        }
    }

    /**
     * The main cat is placed at worldX 400 facing direction 1 and runs in fight mode; cat2 is only
     * reset here.
     */
    private fun runCatFight(flags: UInt) {
        cat.whenLoaded {
            cat2.whenLoaded {
                cat.reset()
                cat2.reset()
                cat.setLayer(VillageGround.Layer.ABOVE_ROAD)
                cat.direction = 1
                cat.worldX = 400.0f
                val script = CatScript(cat)
                script.setFight()
                script.setFlags(flags)
                cat.runScript(script)
            }
        }
    }

    /**
     * Unlike most scenes, this one does not wait for loading; the cat walks in a random direction.
     */
    private fun runCatBoots(flags: UInt) {
        cat.reset()
        val script = CatScript(this.cat)
        val part = AnimalPartScript(CatBootsScene.Walk(Direction.random()))
        part.setFlags(flags)
        script.add(part)
        cat.launchScript(script)
    }

    /**
     * There is no reset before launching, so the cat's current state carries into the climb.
     */
    private fun runCatRoof(flags: UInt) {
        val script = CatScript(this.cat)
        script.setFlags(flags)
        val part = AnimalPartScript(CatRoofScene.Climb())
        part.setFlags(flags)
        script.add(part)
        cat.launchScript(script)
    }

    /**
     * Returns false when the arena is not attached or the command is unknown, and true otherwise,
     * even when the work is deferred until actors load. Most entries either start a grandpa scene
     * directly, or wait in whenLoaded before resetting actors and running scripts.
     */
    override fun handleCommand(command: String?): Boolean {
        if (!isAttached) {
            return false
        }
        when (command) {
            "gorynych" -> dragon.whenLoaded {
                // Runs the same DragonScript as "dragon". Here the skin is set after loading,
                // while "dragon" sets it before.
                dragon.setSkin("zmey")
                dragon.runScript(DragonScript())
            }

            "snowman" -> grandpa.startScene(SnowmanScript().apply { setFlags(3u) })

            "sparrow" -> spawnBird(RandomUtil.pickVaried(arrayOf("sparrow", "nuthatch", "tit", "bullfinch")))

            "sunbathe" -> grandpa.startScene(SunbatheScript().apply { setFlags(1u) })

            "horse_run" -> {
                horse.reset()
                horse.whenLoaded {
                    horse.setLayer(WeightedChoice(arrayOf(0.5f to VillageGround.Layer.ROAD)).choose())
                    horse.randomizePosition()
                    val script = HorseScript()
                    val animation = RandomUtil.pick(arrayOf("run", "grot", "canter"))
                    script.add(RunAnimationScript(animation))
                    horse.runScript(script)
                }
            }

            "artist" -> grandpa.startScene(ArtistScript(0))

            "bucket" -> grandpa.startScene(BucketScript())

            "dragon" -> {
                dragon.setSkin("dragon")
                dragon.whenLoaded {
                    dragon.runScript(DragonScript())
                }
            }

            "guitar" -> grandpa.startScene(BenchScript(1).apply { setFlags(1u) })

            "test_cat" -> if (this::cat.isInitialized) {
                // Only this command checks that its field is initialized; every other entry reads
                // lateinit fields directly.
                cat.whenLoaded {
                    cat.reset()
                    cat.runScript(CatTestScript())
                }
            }

            "test_cow" -> cow.whenLoaded {
                cow.runScript(CowTestScript())
            }

            "test_dog" -> dog.whenLoaded {
                dog.reset()
                dog.runScript(DogTestScript())
            }

            "ufo_alien" -> ufo.whenLoaded {
                ufo.runScript(UfoAlienScript())
            }

            "tractor" -> tractor.whenLoaded {
                val script = TractorScript()
                script.setFlags(1u)
                script.setActor(tractor)
                script.setFullRide(true)
                // The ride is prepared after the actor, the flags and the full-ride mode are set.
                script.prepareRide()
                tractor.runScript(script)
            }

            "test_grandma" -> grandma.whenLoaded {
                grandma.reset()
                grandma.runScript(GrandmaTestScript())
            }

            "test_grandpa" -> grandpa.whenLoaded {
                grandpa.reset()
                grandpa.runScript(GrandpaTestScript())
            }

            "pigeon" -> spawnBird(RandomUtil.pickVaried(arrayOf("pigeon")))

            "scythe" -> grandpa.startScene(ScytheScript())

            "sleigh" -> grandpa.startScene(SleighScript().apply { setFlags(1u) })

            "swings" -> runSwingScene(1u)

            "firefly" -> {
                // Fireflies, like bugs, dragonflies and mice below, are added to the content and
                // launched at once without waiting for load.
                val butterfly = Butterfly(butterflies, Butterfly.Kind.FIREFLY)
                getContent().addChild(butterfly)
                butterfly.randomizeStart()
                butterfly.launchScript(ButterflyScript())
            }

            "grandma_cat_play" -> runGrandmaCatPlay(1u)

            "tamburin" -> grandpa.startScene(TambourineScript().apply { setFlags(1u) })

            "ufo_cat" -> ufo.whenLoaded {
                cat.whenLoaded {
                    ufo.reset()
                    cat.reset()
                    cat.activate()
                    // The UFO scenes for the cat and the dog place the pet at worldX 0 in the yard
                    // lane with a random direction.
                    cat.setLayer(getLanes().getYard().getLayer())
                    cat.worldX = 0.0f
                    cat.direction = Direction.random()
                    val script = CatScript()
                    script.setActor(cat)
                    script.setUfoMode()
                    cat.runScript(script)
                }
            }

            "ufo_cow" -> ufo.whenLoaded {
                cow.whenLoaded {
                    ufo.reset()
                    cow.reset()
                    cow.setLayer(getLanes().getField().getLayer())
                    cow.activate()
                    cow.direction = Direction.random()
                    val range = cow.getRange()
                    // The cow's range is extended by minus its width before a random X is drawn
                    // from it.
                    range.extend(-cow.width)
                    cow.worldX = RandomUtil.inInterval(range)
                    val script = CowScript()
                    script.setActor(cow)
                    script.setUfoMode(true)
                    cow.runScript(script)
                }
            }

            "ufo_dog" -> ufo.whenLoaded {
                dog.whenLoaded {
                    ufo.reset()
                    dog.reset()
                    dog.activate()
                    dog.setLayer(getLanes().getYard().getLayer())
                    dog.worldX = 0.0f
                    dog.direction = Direction.random()
                    val script = DogScript()
                    script.setActor(dog)
                    script.setUfoMode()
                    dog.runScript(script)
                }
            }

            "patty_cake" -> runPattyCake(1u)

            "dragonfly" -> {
                val dragonfly = Dragonfly(dragonflies)
                getContent().addChild(dragonfly)
                dragonfly.launchScript(DragonflyScript())
            }

            "pullups" -> playground.getSwingBar().whenLoaded {
                grandpa.startScene(PullupsScript().apply { setFlags(1u) })
            }

            "1" -> {
                p("1")
                // Command "1" runs grandpa's gift-unwrap scene, and "2" runs grandma's.
                startGrandpaScene()
            }

            "2" -> {
                p("2")
                startGrandmaScene()
            }

            "axe" -> grandpa.startScene(AxeScript())

            "bug" -> {
                val bug = Bug(bugs)
                getContent().addChild(bug)
                bug.launchScript(BugScript())
            }

            "cat" -> {
                cat.reset()
                cat.startWandering()
            }

            "cow" -> cow.whenLoaded {
                cow.reset()
                cow.setResting(false)
                cow.resetState()
                cow.setLayer(getLanes().getMeadow().getLayer())
                cow.randomizePosition()
                val script = CowScript()
                // Walks fast 200 to 400 ahead in the cow's facing direction. For example, worldX
                // 1000, a sign of +1 and a draw of 300 give a target of 1300.
                val walk = WalkToScript(cow.worldX + Direction.sign(cow.direction) * RandomUtil.range(200.0f, 400.0f))
                walk.setFast(true)
                script.addParallel(walk)
                cow.runScript(script)
            }

            "cup" -> grandpa.startScene(CupScript())

            "dog" -> {
                dog.reset()
                dog.startGuarding()
            }

            "ski" -> grandpa.startScene(SkiScript())

            "butterfly" -> {
                val butterfly = Butterfly(
                    butterflies,
                    if (butterflies.isNight()) Butterfly.Kind.MOTH else Butterfly.Kind.BUTTERFLY
                )
                getContent().addChild(butterfly)
                butterfly.randomizeStart()
                butterfly.launchScript(ButterflyScript())
            }

            "bone" -> dog.whenLoaded {
                dog.reset()
                dog.activate()
                dog.setLayer(VillageGround.Layer.ABOVE_ROAD)
                dog.direction = if (Dice.coin()) 1 else 2
                // The dog starts 40 behind the kennel entrance relative to its facing, then
                // searches for one item picked at random.
                dog.worldX = dog.getKennel().getEntranceX() - Direction.sign(dog.direction) * 40.0f
                val script = DogScript()
                val find = DogFindScript()
                find.setItem(RandomUtil.pick(arrayOf("bone", "dinoSkull", "helmet", "chest")))
                script.add(find)
                dog.runScript(script)
            }

            "book" -> grandpa.startScene(BenchScript(3).apply { setFlags(1u) })

            "cart" -> grandpa.whenLoaded {
                grandpa.reset()
                horse.whenLoaded {
                    horse.reset()
                    val script = HorseScript()
                    val cartScript = HorseCartScript()
                    cartScript.setActor(horse)
                    cartScript.setCartMode()
                    cartScript.setFlags(1u)
                    // Grandpa's cart ride starts only after the horse's cart script finishes,
                    // through the addThen callback.
                    script.addThen(cartScript) {
                        val grandpaScript = GrandpaScript()
                        grandpaScript.setCartRide()
                        grandpa.runScript(grandpaScript)
                    }
                    horse.runScript(script)
                }
            }

            "clew" -> runClewScene(1u)

            "crow" -> spawnBird(RandomUtil.pickVaried(arrayOf("crow", "magpie")))

            "duck" -> grandpa.startScene(DuckScript())

            "fish" -> {
                // A season id of "winter" picks ice fishing; every other season uses
                // FishingScript. Both get flags 1.
                val script: StageScript = if (getLandscape().context.getDay().getSeasonId() == "winter") {
                    IceFishingScript()
                } else {
                    FishingScript()
                }
                script.setFlags(1u)
                grandpa.startScene(script)
            }

            "kite" -> grandpa.startScene(KiteScript())

            "milk" -> grandma.startMilking()

            "mona" -> grandma.whenLoaded {
                val monaScript = MonaScript()
                // Grandma's portrait scene gets flags 3, and grandpa's artist scene, variant 1,
                // gets flags 2. Only grandma is awaited.
                monaScript.setFlags(3u)
                grandma.runPersonScript(monaScript)
                val artistScript = ArtistScript(1)
                artistScript.setFlags(2u)
                grandpa.startScene(artistScript)
            }

            "swim" -> grandpa.startScene(SwimScript())

            "tree" -> grandpa.startScene(TreeScript().apply { setFlags(1u) })

            "yoga" -> grandpa.startScene(ExerciseScript(2).apply { setFlags(1u) })

            "cat_roof" -> runCatRoof(1u)

            "bench" -> grandpa.startScene(BenchChickenScene())

            "horse" -> horse.whenLoaded {
                horse.reset()
                horse.setLayer(getLanes().getMeadow().getLayer())
                horse.setResting(false)
                horse.randomizePosition()
                val script = HorseScript()
                val walk = WalkToScript(horse.worldX + Direction.sign(horse.direction) * RandomUtil.range(200.0f, 400.0f))
                walk.setFast(true)
                script.addParallel(walk)
                horse.runScript(script)
            }

            "moroz" -> moroz.whenLoaded {
                val script = MorozRideThrough()
                script.setForced(true)
                script.setFlags(1u)
                moroz.runScript(script)
            }

            "mouse" -> {
                val mouse = Mouse(mice)
                getContent().addChild(mouse)
                mouse.launchScript(MouseScript(mice.getHole()))
            }

            "photo" -> runPhotoScene(1u)

            "santa" -> santa.whenLoaded {
                val script = SantaFlyThrough()
                script.setForced(true)
                script.setFlags(1u)
                santa.runScript(script)
            }

            "spade" -> grandpa.startScene(SpadeScript().apply { setFlags(1u) })

            "stork" -> storks.getNest().whenLoaded {
                // Waits for the nest, starts it, then launches both storks' scripts with the
                // shared Storks instance.
                storks.getNest().start()
                storks.getFirstStork().launchScript(FirstStorkScript(storks))
                storks.getSecondStork().launchScript(SecondStorkScript(storks))
            }

            "sugar" -> runSugarScene(1u)

            "turns" -> grandpa.startScene(TurnsScript())

            "witch" -> witch.whenLoaded {
                witch.runScript(WitchScript())
            }

            "baba_yaga" -> yaga.whenLoaded {
                yaga.runScript(YagaScript())
            }

            "grandma" -> {
                grandma.reset()
                grandma.startHousework()
            }

            "grandpa" -> {
                grandpa.reset()
                grandpa.startDailyRoutine()
            }

            "ufo_flight" -> ufo.whenLoaded {
                ufo.runScript(UfoFlightScript())
            }

            "balalayka" -> grandpa.startScene(BenchScript(2).apply { setFlags(1u) })

            "snowball" -> runSnowballScene(1u)

            "mushroom" -> {
                val script = MushroomScript()
                // Flags 1 is set only when MpLogger.rd is true; otherwise the scene keeps its
                // default flags.
                if (MpLogger.rd) {
                    script.setFlags(1u)
                }
                grandpa.startScene(script)
            }

            "dog_play" -> runDogPlay(1u)

            "stork_baby" -> storks.getFirstStork().launchScript(StorkBabyScript(true))

            "ufo_grandpa" -> ufo.whenLoaded {
                grandpa.whenLoaded {
                    ufo.reset()
                    grandpa.reset()
                    grandpa.activate()
                    // Grandpa is placed at the position of node 0 of the path network.
                    grandpa.setWorldPositionXZ(getPathNetwork().getNode(0).getPosition())
                    grandpa.direction = Direction.random()
                    val script = GrandpaScript()
                    script.setActor(grandpa)
                    script.setUfoMode()
                    grandpa.runScript(script)
                }
            }

            "cat_boots" -> runCatBoots(1u)

            "cat_fight" -> runCatFight(1u)

            "workout" -> grandpa.startScene(ExerciseScript(Dice.roll(3)).apply { setFlags(1u) })

            "pig_chase" -> grandpa.startScene(PigChaseScript())

            "sausage" -> runSausage(1u)

            "grandma_yoga" -> grandma.playScene(GrandmaYogaScript().apply { setFlags(1u) })

            "test_horse" -> horse.whenLoaded {
                horse.runScript(HorseTestScript())
            }

            "skating" -> grandpa.startScene(SkatingScript().apply { setFlags(1u) })

            else -> {
                return false
            }
        }
        return true
    }

    /** Named apart on the JVM from the cat property's own getter. */
    @JvmName("catActor")
    fun getCat(): Cat = cat

    companion object {
        var isDebug = false

        /**
         * Compared in doAppear against how long the landscape stayed hidden.
         */
        private val relaunchTimeoutMs = if (MpLogger.rd) 5000L else 300000L
    }
}
