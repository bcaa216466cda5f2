package garland

import landscape.LandscapePart
import rs.lib.mp.pixi.DisplayObject

/** The New Year garland on the house. */
class GarlandPart(val name: String) : LandscapePart() {
    override fun doInit() {
        container.addChild(DisplayObject().also { it.name = name })
    }
}
