// Stand-in for the maker's rs.lib.mp.pixi renderer: no drawing, a real display tree whose objects are added, removed and disposed.
package rs.lib.mp.pixi

open class DisplayObject {
    // Named apart on the JVM so that actors can also have getName()/setVisible() (stage.SkeletonActor).
    @get:JvmName("nameProp") @set:JvmName("nameProp")
    var name: String? = null
    @get:JvmName("isVisibleProp") @set:JvmName("isVisibleProp")
    var isVisible = true
    var alpha = 1f
    var parent: DisplayObjectContainer? = null
        internal set
    // Named apart on the JVM so that an actor can also have isDisposed() (app.fishing.Grandpa).
    @get:JvmName("isDisposedProp")
    var isDisposed = false
        private set

    open fun dispose() {
        isDisposed = true
    }
}

open class DisplayObjectContainer : DisplayObject() {
    private val list = ArrayList<DisplayObject>()

    val children: List<DisplayObject>
        get() = list

    open fun addChild(child: DisplayObject) {
        child.parent?.removeChild(child)
        list.add(child)
        child.parent = this
    }

    fun removeChild(child: DisplayObject) {
        if (list.remove(child)) child.parent = null
    }

    protected fun sortChildren(key: (DisplayObject) -> Float) {
        list.sortBy(key)
    }

    fun disposeChildren() {
        for (child in list.toList()) {
            removeChild(child)
            child.dispose()
        }
    }

    override fun dispose() {
        disposeChildren()
        super.dispose()
    }
}

/** The root of the display tree; its size is the surface's. */
class Stage : DisplayObjectContainer() {
    var width = 0
        private set
    var height = 0
        private set

    fun setSize(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    /** Builds the renderer's stage once it has a GL context. */
    fun interface Builder {
        fun build(renderer: PixiRenderer): Stage
    }
}

/** A line that follows a moving object; the projector maps world points to the screen. */
class TrackLine(val projector: Any?, val container: DisplayObjectContainer) : DisplayObject() {
    var color = 0
    private var thickness = 1f

    fun setThickness(t: Float) {
        thickness = t
    }
}
