/*
 * Keeps an ordered list of child parts and passes its lifecycle on to them. Children attach in the
 * order they were added, into this part's container, and tick after it. Detach and dispose run in
 * reverse order, before this part's own.
 */
package parts

import landscape.LandscapePart
import nativeland.NativeLandscape
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Stage

/** A part holding other parts, attached, ticked and detached with it. */
open class ContainerPart : LandscapePart() {
    private val parts = ArrayList<LandscapePart>()
    private var seasonPath: String? = null
    /**
     * This is non-null only between attach and detach, and add uses it to decide whether to attach
     * a new child at once.
     */
    private var stage: Stage? = null

    fun setSeasonPath(p: String) {
        seasonPath = p
    }

    fun getParts(): List<LandscapePart> = parts

    fun add(part: LandscapePart) {
        parts.add(part)
        val s = stage ?: return
        // A part added while attached joins at once with the same landscape and container. Before
        // attach, it waits for attach.
        part.attach(landscape, s, container)
    }

    override fun attach(landscape: NativeLandscape, stage: Stage, parent: DisplayObjectContainer) {
        super.attach(landscape, stage, parent)
        this.stage = stage
        for (p in parts) p.attach(landscape, stage, container)
    }

    override fun tick(delta: Long) {
        super.tick(delta)
        for (p in parts) p.tick(delta)
    }

    override fun detach() {
        // Reverse order detaches the last attached child first.
        for (p in parts.reversed()) p.detach()
        stage = null
        super.detach()
    }

    override fun dispose() {
        for (p in parts.reversed()) p.dispose()
        super.dispose()
    }
}
