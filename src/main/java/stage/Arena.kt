package stage

import landscape.LandscapePart
import nativeland.NativeLandscape
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PixiRenderer

/** The part of a landscape where its actors live; they and its parts draw into its content. */
abstract class Arena : LandscapePart() {
    private var content: Container? = null

    /** Made on first use and put into the arena's container. */
    fun getContent(): Container = content ?: (doCreateContent() as Container).also {
        content = it
        container.addChild(it)
    }

    protected open fun doCreateContent(): DisplayObject = Container()

    override fun getPartContainer(): Container = getContent()

    @JvmName("getArenaLandscape")
    fun getLandscape(): NativeLandscape = landscape

    fun getRenderer(): PixiRenderer = landscape.renderer
}
