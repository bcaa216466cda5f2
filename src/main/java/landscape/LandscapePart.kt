package landscape

import nativeland.NativeLandscape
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
        private set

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
        isAttached = true
        for (part in parts.toList()) part.attach(landscape, getPartContainer())
        doStart()
    }

    fun added(stage: Stage) {
        doAdded(stage)
        for (part in parts.toList()) part.added(stage)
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
        doDispose()
    }

    protected open fun doInit() {}

    protected open fun doStart() {}

    protected open fun doAdded(stage: Stage) {}

    protected open fun doRemoved() {}

    protected open fun doAfterDraw(delta: Long, count: Int) {}

    protected open fun doDispose() {}
}
