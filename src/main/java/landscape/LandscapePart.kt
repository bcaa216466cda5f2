package landscape

import nativeland.NativeLandscape
import rs.core.task.Task
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Stage

/**
 * A part of a landscape's view tree with its own display container. Attaching runs its hooks in
 * order: doInit, initActor, doStart, doAdded, then placeActor once createTask's load is done.
 */
open class LandscapePart {
    private var owner: NativeLandscape? = null
    val container = DisplayObjectContainer()
    private var distance = 0f
    private var viewDistance = 0f
    private var x = 0f
    private var y = 0f
    private var path: String? = null
    var isAttached = false
        private set

    // Arena, a part too, has the function getLandscape(); the property keeps another JVM name.
    @get:JvmName("getPartLandscape")
    val landscape: NativeLandscape
        get() = checkNotNull(owner) { "part is not attached" }

    val context get() = landscape.context

    val isPlay get() = landscape.isPlay

    fun setDistance(d: Float) {
        distance = d
    }

    fun getDistance() = distance

    fun setViewDistance(d: Float) {
        viewDistance = d
    }

    fun setX(v: Float) {
        x = v
    }

    fun setY(v: Float) {
        y = v
    }

    fun getX() = x

    fun getY() = y

    /** The asset folder of the part; null uses the landscape's own. */
    fun setPath(p: String?) {
        path = p
    }

    fun setVisible(visible: Boolean) {
        container.isVisible = visible
    }

    fun isVisible() = container.isVisible

    protected open fun doInit() {}

    protected open fun doStart() {}

    protected open fun doAdded(stage: Stage) {}

    protected open fun doRemoved() {}

    protected open fun doAfterDraw(delta: Long, count: Int) {}

    protected open fun doDispose() {}

    protected open fun createTask(): Task? = null

    protected open fun initActor() {}

    protected open fun placeActor() {}

    protected open fun removeActor() {}

    protected open fun disposeActor() {}

    open fun attach(landscape: NativeLandscape, stage: Stage, parent: DisplayObjectContainer) {
        owner = landscape
        container.name = javaClass.simpleName
        parent.addChild(container)
        doInit()
        initActor()
        doStart()
        doAdded(stage)
        isAttached = true
        val task = createTask() ?: return placeActor()
        if (task.isFinished) placeActor() else task.onFinishSignal.once { placeActor() }
        task.start()
    }

    open fun tick(delta: Long) {
        doAfterDraw(delta, 1)
    }

    open fun detach() {
        removeActor()
        disposeActor()
        doRemoved()
        container.parent?.removeChild(container)
        isAttached = false
    }

    open fun dispose() {
        doDispose()
    }
}
