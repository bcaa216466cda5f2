// Stand-in for the maker's rs.lib.mp.pixi display tree: objects are added, removed, ticked and disposed; nothing is drawn.
package rs.lib.mp.pixi

open class DisplayObject {
    @get:JvmName("nameProp") @set:JvmName("nameProp")
    var name: String? = null
    var x = 0f
    var y = 0f
    var alpha = 1f
    @get:JvmName("isVisibleProp") @set:JvmName("isVisibleProp")
    var isVisible = true
    var parent: Container? = null
        internal set
    var stage: Stage? = null
        internal set
    var isDisposed = false
        private set

    internal open fun added(stage: Stage) {
        this.stage = stage
        doAdded(stage)
    }

    internal open fun removed() {
        doRemoved()
        stage = null
    }

    /** Called after each drawn frame with the time since the last one and the frame number. */
    internal open fun afterDraw(delta: Long, count: Int) {
        doAfterDraw(delta, count)
    }

    protected open fun doAdded(stage: Stage) {}

    protected open fun doRemoved() {}

    protected open fun doAfterDraw(delta: Long, count: Int) {}

    protected open fun doDispose() {}

    fun dispose() {
        if (isDisposed) return
        isDisposed = true
        parent?.removeChild(this)
        doDispose()
    }
}

open class Container : DisplayObject() {
    val children = mutableListOf<DisplayObject>()

    fun addChild(child: DisplayObject) {
        child.parent?.removeChild(child)
        children.add(child)
        child.parent = this
        stage?.let { child.added(it) }
    }

    fun removeChild(child: DisplayObject) {
        if (!children.remove(child)) return
        child.parent = null
        if (stage != null) child.removed()
    }

    fun disposeChildren() {
        for (child in children.toList()) child.dispose()
    }

    override fun added(stage: Stage) {
        super.added(stage)
        for (child in children.toList()) child.added(stage)
    }

    override fun removed() {
        for (child in children.toList()) child.removed()
        super.removed()
    }

    override fun afterDraw(delta: Long, count: Int) {
        super.afterDraw(delta, count)
        for (child in children.toList()) if (!child.isDisposed) child.afterDraw(delta, count)
    }

    override fun doDispose() {
        disposeChildren()
    }
}

/** The root of the display tree; its size is the surface's. */
class Stage(val renderer: PixiRenderer) : Container() {
    var width = 0
        private set
    var height = 0
        private set

    init {
        stage = this
    }

    fun setSize(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    fun interface Builder {
        fun build(renderer: PixiRenderer): Stage
    }
}
