// Stand-in for the maker's rs.lib.mp.gl.actor: the display container of an arena's actors, drawn back to front.
package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

/** An actor that stands at a depth in the world. */
interface Layered {
    fun getDepth(): Float
}

class ActorContainer : DisplayObjectContainer() {
    var isLayered = false

    /** With layering installed, the far actors come first, so the near ones are drawn over them. */
    override fun addChild(child: DisplayObject) {
        super.addChild(child)
        if (isLayered) sortChildren { -((it as? Layered)?.getDepth() ?: 0f) }
    }
}

object ActorLayering {
    fun install(container: DisplayObject) {
        (container as? ActorContainer)?.isLayered = true
    }
}
