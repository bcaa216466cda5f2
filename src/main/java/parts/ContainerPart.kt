package parts

import landscape.LandscapePart
import rs.lib.mp.pixi.Container

/** A part holding other parts in its own container; the season path picks their seasonal assets. */
open class ContainerPart : LandscapePart() {
    private val own = Container()
    private var seasonPath: String? = null

    fun setSeasonPath(p: String) {
        seasonPath = p
    }

    override fun getPartContainer(): Container = own

    override fun doInit() {
        container.addChild(own)
    }
}
