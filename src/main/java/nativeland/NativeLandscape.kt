package nativeland

import kotlinx.serialization.json.JsonObject
import landscape.LandscapeView
import rs.core.task.CompositeTask
import rs.core.task.Task
import rs.lib.mp.pixi.PixiRenderer
import rs.lib.mp.pixi.Stage
import timekit.TimeKit
import util.Clock
import yo.lib.mp.model.landscape.LandscapeInfoDelta
import yo.lib.mp.model.landscape.ui.LandscapeAction

/** The landscape's description: its custom JSON carries the landscape's own switches. */
class NativeLandscapeInfo(var customJson: JsonObject? = null)

/**
 * A landscape drawn by the app's own code around its arena. start builds it on a stage: doInit
 * makes the view tree, resources load, the camera is set, the parts attach, then onStart.
 */
abstract class NativeLandscape(val arena: LandscapeArena) {
    val context = LandscapeContext()
    var info = NativeLandscapeInfo()
        private set
    lateinit var view: LandscapeView
    var renderer = PixiRenderer("main")
    var dirPath = "landscape/village"
    var isPlay = false
        private set
    var isStarted = false
        private set
    private var hiddenTime = TimeKit.UNDEFINED
    private val textureTasks = ArrayList<Task>()
    var stage: Stage? = null
        private set

    /** The view projects world points to the screen. */
    val projector get() = view

    protected open fun doInit() {}

    protected open fun doDispose() {}

    protected open fun doPlayChange(play: Boolean) {}

    protected open fun onStart() {}

    protected open fun setupCamera() {}

    protected open fun loadResources(parent: CompositeTask) {}

    open fun takeShot(shotId: String, callback: () -> Unit) {
        callback()
    }

    protected open fun onLandscapeInfoChange(delta: LandscapeInfoDelta) {}

    open fun stopSound(trackId: String) {}

    open fun getActions(): Array<LandscapeAction> = emptyArray()

    fun addTextureTask(task: Task) {
        textureTasks.add(task)
    }

    fun getModel() = context.model

    fun getHiddenTime() = hiddenTime

    fun start(stage: Stage, width: Float) {
        this.stage = stage
        doInit()
        view.width = width
        val load = CompositeTask()
        loadResources(load)
        load.start()
        setupCamera()
        view.content.attach(this, stage, stage)
        isStarted = true
        onStart()
    }

    /** One frame: every part is ticked with the time since the last frame. */
    fun tick(delta: Long) {
        // The surface may be sized after the start: the camera follows the stage's width.
        val width = stage?.width ?: 0
        if (width > 0 && width.toFloat() != view.width) {
            view.width = width.toFloat()
            setupCamera()
        }
        view.content.tick(delta)
    }

    fun setPlay(play: Boolean) {
        if (isPlay == play) return
        isPlay = play
        doPlayChange(play)
        arena.setPaused(!play)
    }

    /** Hiding stamps the time; showing again lets the arena see how long it was away. */
    fun setVisible(visible: Boolean) {
        if (!visible) {
            hiddenTime = Clock.now()
            arena.disappear()
            return
        }
        arena.appear()
        hiddenTime = TimeKit.UNDEFINED
    }

    fun setInfo(info: NativeLandscapeInfo) {
        this.info = info
        val delta = LandscapeInfoDelta()
        onLandscapeInfoChange(delta)
        arena.landscapeInfoChange(delta)
    }

    /** A landscape command goes to the arena; false when it does not know it. */
    fun handleCommand(command: String?) = arena.handleCommand(command)

    fun dispose() {
        view.content.detach()
        view.content.dispose()
        doDispose()
    }
}
