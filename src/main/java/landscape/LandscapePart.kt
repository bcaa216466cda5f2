package landscape

import nativeland.NativeLandscape
import rs.core.task.Task
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.Stage

/**
 * A piece of a landscape. Once attached it puts its display objects into [container]; its parts
 * are attached, added to the stage, ticked and disposed with it, in the order they were added.
 */
open class LandscapePart {
    lateinit var landscape: NativeLandscape
        private set
    lateinit var container: Container
        private set
    private val parts = mutableListOf<LandscapePart>()
    var isAttached = false
        protected set
    private var distance = 0f
    private var viewDistance = 0f
    private var x = 0f
    private var y = 0f
    private var path: String? = null

    val context get() = landscape.context

    val isPlay get() = landscape.isPlay

    fun setDistance(d: Float) {
        distance = d
    }

    fun setViewDistance(d: Float) {
        viewDistance = d
    }

    fun setX(v: Float) {
        x = v
    }

    fun setY(v: Float) {
        y = v
    }

    /** The asset folder of the part; null uses the landscape's own. */
    fun setPath(p: String?) {
        path = p
    }

    fun add(part: LandscapePart) {
        parts.add(part)
        if (isAttached) part.attach(landscape, getPartContainer())
    }

    /** The container this part's own parts draw into. */
    protected open fun getPartContainer(): Container = container

    fun attach(landscape: NativeLandscape, container: Container) {
        this.landscape = landscape
        this.container = container
        doInit()
        initActor()
        isAttached = true
        for (part in parts.toList()) part.attach(landscape, getPartContainer())
        doStart()
    }

    fun added(stage: Stage) {
        doAdded(stage)
        if (!isActorRequested) loadActor()
        for (part in parts.toList()) part.added(stage)
    }

    private var isActorRequested = false

    /** An actor part is placed once on the stage, when its load is done. */
    private fun loadActor() {
        isActorRequested = true
        val task = createTask() ?: return placeActor()
        if (task.isFinished) return placeActor()
        task.onFinishSignal.once { placeActor() }
        task.start()
    }

    fun removed() {
        for (part in parts.toList()) part.removed()
        doRemoved()
    }

    fun afterDraw(delta: Long, count: Int) {
        doAfterDraw(delta, count)
        for (part in parts.toList()) part.afterDraw(delta, count)
    }

    /** Parts go first, the way they were built on top of this one. */
    fun dispose() {
        for (part in parts.asReversed().toList()) part.dispose()
        removeActor()
        disposeActor()
        doDispose()
    }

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
}
