package nativeland

import landscape.LandscapeView
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.PixiRenderer
import rs.lib.mp.pixi.Stage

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

    fun setPlay(play: Boolean) {
        if (isPlay == play) return
        isPlay = play
        doPlayChange(play)
    }

    override fun doAdded(stage: Stage) {
        if (!isInitialized) {
            renderer = stage.renderer
            doInit()
            addChild(view)
            view.content.attach(this, view)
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
