/*
 * Assembles the village landscape in doInit. It sets up a camera view and a ground container
 * holding clouds, firs, the arena and other layered parts, and places static props, the house, the
 * New Year tree, the well and the ponds inside the arena itself. The wind and sound controllers
 * are created there, follow play changes through doPlayChange and are disposed in doDispose.
 * Actor-level work such as starting, taking shots and stopping sounds goes to the arena's spawner,
 * and the extra UI textures load once the context's UI manifest succeeds.
 */
package village2

import balloon.BalloonsPart
import camera.Camera3d
import garland.GarlandPart
import house.VillageHouse
import landscape.LandscapeView
import light.LampLightPart
import math.Interval
import nativeland.NativeLandscape
import parts.BirdsPart
import parts.ContainerPart
import parts.GroundPart
import parts.LandscapeForeground
import parts.StaticObjectPart
import resource.ResourceLoadTask
import rs.core.json.JsonUtil
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import rs.core.task.WaitForTask
import rs.lib.mp.pixi.TextureLoadTask
import season.SeasonMap
import sound.SoundController
import tree.FruitTreeActor
import wind.WindModel
import yo.lib.mp.model.landscape.LandscapeInfoDelta
import yo.lib.mp.model.landscape.ui.LandscapeAction

/**
 * Passes a fresh VillageArena to the base class, and villageArena casts it back.
 */
class VillageLandscape : NativeLandscape(VillageArena()) {
    val villageArena: VillageArena get() = arena as VillageArena
    lateinit var foreground: LandscapeForeground
    lateinit var newYearTree: FruitTreeActor
    lateinit var house: VillageHouse
    private lateinit var soundController: SoundController
    private lateinit var windModel: WindModel
    private lateinit var balloons: BalloonsPart
    private val helper = ActionHelper(this)

    /**
     * Disposes the objects that doInit created. Because these fields are lateinit, calling it
     * before doInit throws.
     */
    override fun doDispose() {
        windModel.dispose()
        soundController.dispose()
        helper.dispose()
        super.doDispose()
    }

    override fun doInit() {
        helper.init()
        val camera = LandscapeView(this)
        camera.setCameraOffset(15f, 2f)
        camera.setAspectRatio(25f / 12f)
        camera.setDepthScale(1f)
        camera.setFocalDistance(1200f)
        this.view = camera

        val ground = ContainerPart()
        ground.setPath(null)
        ground.setSeasonPath("season")
        camera.content.add(ground)

        // The wind model is created before the sound controller, which takes it as an argument.
        val wind = WindModel().apply {
            attach(context)
            setPlay(isPlay)
        }
        windModel = wind

        val clouds = CloudsPart()
        clouds.setViewDistance(2000f)
        ground.add(clouds)

        val firs = StaticObjectPart("firs", 800f)
        firs.setDistance(1200f)
        ground.add(firs)

        // The arena sits in the ground container at distance 1200, like the firs and ground parts.
        // The fence, house and other props are added to the arena itself.
        villageArena.setDistance(1200f)
        ground.add(villageArena)

        balloons = BalloonsPart("balloons", "ground")
        // The maximum altitude is 672 converted to pixels with the camera's pixels per meter.
        balloons.setMaxAltitude(672 * camera.pixelsPerMeter)
        balloons.setViewDistance(900f)
        ground.add(balloons)

        val birds = BirdsPart(600f, "birds", "ground")
        birds.birdType = "crow"
        birds.setFlightHeight(125f)
        birds.setViewDistance(850f)
        ground.add(birds)

        val snow = WinterPart()
        snow.setDistance(1200f)
        snow.setSeason(SeasonMap.Season.WINTER)
        ground.add(snow)

        val background = GroundPart("ground", 700f, 2000f)
        background.snapToBottom = true
        background.setDistance(1200f)
        ground.add(background)

        val road = StaticObjectPart("road", 700f)
        road.snapToBottom = true
        road.setDistance(1200f)
        ground.add(road)

        val frontSide = StaticObjectPart("ground_front", 700f)
        frontSide.snapToBottom = true
        frontSide.setDistance(1200f)
        ground.add(frontSide)

        val fence = StaticObjectPart("fence", FENCE_WIDTH)
        villageArena.add(fence)
        val house = VillageHouse(1220f).apply {
            setX(384.75f)
            setY(595.85f)
        }
        villageArena.add(house)
        this.house = house

        val houseGroundCover = StaticObjectPart("house_ground_cover", 1220f)
        villageArena.add(houseGroundCover)

        val garland = GarlandPart("garland_mc").apply {
            setViewDistance(1220f)
        }
        villageArena.add(garland)

        val newYearTree = FruitTreeActor(1420f, "newyearTree", null).apply {
            setX(NEW_YEAR_TREE_X)
            setY(680f)
            treeScale = 1.2f
        }
        villageArena.add(newYearTree)
        this.newYearTree = newYearTree

        val rocks = StaticObjectPart("well_rocks", 950f)
        villageArena.add(rocks)
        // The well grandpa draws water from stands on the rocks.
        villageArena.add(WellLandscape())
        val pond1 = StaticObjectPart("pond_bottom", POND_BOTTOM_WIDTH)
        pond1.setBottomLayer(true)
        villageArena.add(pond1)
        val pond2 = StaticObjectPart("pond_top", POND_TOP_WIDTH)
        villageArena.add(pond2)

        val foreground = LandscapeForeground("foreground")
        foreground.setDensity(0.9f)
        foreground.setMinGap(30f)
        foreground.setMaxGap(200f)
        foreground.setMaxHeight(600f)
        foreground.assetPath = "landscape/foreground/burdocks2"
        foreground.setDistance(2000f)
        foreground.setPath(null)
        // Visibility comes from the custom JSON and is refreshed in onLandscapeInfoChange.
        foreground.setVisible(shouldShowForeground())
        camera.content.add(foreground)
        this.foreground = foreground

        val lampLight = LampLightPart()
        lampLight.yRange = Interval(500f, 628f)
        lampLight.zRange = Interval(1200f, 2000f)
        ground.add(lampLight)

        val sound = SoundController(context, wind)
        sound.setPlay(isPlay)
        sound.start()
        soundController = sound
    }

    /**
     * Reads show_foreground from the info's custom JSON and defaults to true when the key is
     * absent.
     */
    fun shouldShowForeground() = JsonUtil.getBoolean(info.customJson, "show_foreground", true)


    override fun doPlayChange(play: Boolean) {
        windModel.setPlay(play)
        soundController.setPlay(play)
    }

    /**
     * actorSpawner is assigned in the arena's doStart, so this must run after it.
     */
    override fun onStart() {
        villageArena.actorSpawner.start()
    }

    override fun setupCamera() {
        val camera = view
        val cameraInstance = Camera3d()
        // y and z scale with pixelsPerMeter; with 2 pixels per meter, y is -260 and z is 1520. x
        // is centered on the view width.
        cameraInstance.y = camera.pixelsPerMeter * -130f
        cameraInstance.x = camera.width / 2
        cameraInstance.z = camera.pixelsPerMeter * 760
        cameraInstance.near = 570f
        cameraInstance.far = 800f
        camera.setCamera3d(cameraInstance)
    }

    override fun loadResources(parent: CompositeTask) {
        // Without a UI manifest nothing is added. Otherwise the parent waits for the manifest and
        // then adds the UI texture task.
        val manifest = context.uiLoadTask ?: return
        val uiTask = WaitForTask(manifest)
        uiTask.setOnFinishCallbackFun { result -> addUiLayer(manifest, this, parent, result) }
        parent.add(uiTask)
    }

    private fun addUiLayer(manifest: ResourceLoadTask, landscape: VillageLandscape, parent: CompositeTask, result: TaskEvent) {
        // A failed manifest adds no texture task. On success, the ui directory under the
        // landscape's path loads as one more child of the parent.
        if (!manifest.isSuccess) return
        val layer = TextureLoadTask(landscape.renderer, landscape.dirPath + "/ui", 2)
        parent.add(layer)
        landscape.addTextureTask(layer)
    }

    override fun takeShot(shotId: String, callback: () -> Unit) {
        // The caller's callback runs only when the spawner reports that the shot is done.
        villageArena.actorSpawner.takeShot(shotId) { runCallback(callback) }
    }

    private fun runCallback(callback: () -> Unit) {
        callback.invoke()
    }

    override fun onLandscapeInfoChange(delta: LandscapeInfoDelta) {
        foreground.setVisible(shouldShowForeground())
    }

    override fun stopSound(trackId: String) {
        villageArena.actorSpawner.stopSound(trackId)
    }

    override fun getActions(): Array<LandscapeAction> = helper.getActions()

    companion object {
        private val FENCE_WIDTH = 1700f
        private val POND_BOTTOM_WIDTH = 960f
        // 1140: the bottom width plus 180.
        private val POND_TOP_WIDTH = 960f + 180f
        private val NEW_YEAR_TREE_X = 580f
    }

}
