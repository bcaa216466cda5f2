package balloon

import landscape.LandscapePart
import rs.lib.mp.pixi.DisplayObject

/** Hot-air balloons drifting over the ground, up to the altitude. */
class BalloonsPart(val name: String, val groundName: String) : LandscapePart() {
    private var maxAltitude = 0f

    fun setMaxAltitude(a: Float) {
        maxAltitude = a
    }

    override fun doInit() {
        container.addChild(DisplayObject().also { it.name = name })
    }
}
