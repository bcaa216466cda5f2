package nativeland

import kotlinx.serialization.json.JsonObject
import landscape.LandscapeView
import rs.core.task.CompositeTask
import rs.core.task.Task
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.PixiRenderer
import rs.lib.mp.pixi.Stage
import timekit.TimeKit
import util.Clock
import yo.lib.mp.model.landscape.LandscapeInfoDelta
import yo.lib.mp.model.landscape.ui.LandscapeAction

/** The landscape's description: its custom JSON carries the landscape's own switches. */
class NativeLandscapeInfo(var customJson: JsonObject? = null)

/**
 * A landscape built by app code. It is built the first time it is added to a stage (doInit makes
 * [view] and its parts), and its time advances with each frame while it plays.
 */
abstract class NativeLandscape(val arena: LandscapeArena) : Container() {
    lateinit var view: LandscapeView
    lateinit var renderer: PixiRenderer
        private set
    var isPlay = true
        private set
    var isInitialized = false
        private set

    /** Milliseconds played since it was built. */
    var time = 0L
        private set

    val context = LandscapeContext()
    var info = NativeLandscapeInfo()
        private set
    var dirPath = "landscape/village"
    private var hiddenTime = TimeKit.UNDEFINED
    private val textureTasks = ArrayList<Task>()

    /** The view projects world points to the screen. */
    val projector get() = view

    fun getModel() = context.model

    fun getHiddenTime() = hiddenTime

    fun addTextureTask(task: Task) {
        textureTasks.add(task)
    }

    /** Hiding stamps the time; showing again lets the arena see how long it was away. */
    fun setHidden(hidden: Boolean) {
        if (hidden) {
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

    open fun takeShot(shotId: String, callback: () -> Unit) {
        callback()
    }

    open fun stopSound(trackId: String) {}

    open fun getActions(): Array<LandscapeAction> = emptyArray()

    protected open fun loadResources(parent: CompositeTask) {}

    protected open fun onLandscapeInfoChange(delta: LandscapeInfoDelta) {}

    fun setPlay(play: Boolean) {
        if (isPlay == play) return
        isPlay = play
        doPlayChange(play)
        arena.setPaused(!play)
    }

    override fun doAdded(stage: Stage) {
        if (!isInitialized) {
            renderer = stage.renderer
            doInit()
            addChild(view)
            view.width = stage.width.toFloat()
            view.content.attach(this, view)
            CompositeTask().also { loadResources(it) }.start()
            setupCamera()
            isInitialized = true
            onStart()
        }
        view.content.added(stage)
    }

    override fun doRemoved() {
        view.content.removed()
    }

    override fun doAfterDraw(delta: Long, count: Int) {
        // The surface is sized after the stage is built: the camera follows its width.
        val width = stage?.width?.toFloat() ?: view.width
        if (width != view.width) {
            view.width = width
            setupCamera()
        }
        if (!isPlay) return
        time += delta
        view.content.afterDraw(delta, count)
    }

    override fun doDispose() {
        if (isInitialized) view.content.dispose()
        super.doDispose()
    }

    protected open fun doInit() {
        view = LandscapeView(this)
    }

    protected open fun setupCamera() {}

    protected open fun onStart() {}

    protected open fun doPlayChange(play: Boolean) {}
}
