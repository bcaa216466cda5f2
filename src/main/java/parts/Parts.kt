package parts

import landscape.LandscapePart
import rs.lib.mp.pixi.DisplayObject

/** A still picture of the landscape; the stand-in renderer shows it as one named object. */
open class StaticObjectPart(val name: String, val width: Float) : LandscapePart() {
    var snapToBottom = false
    private var bottomLayer = false

    fun setBottomLayer(b: Boolean) {
        bottomLayer = b
    }

    override fun doInit() {
        container.addChild(DisplayObject().also { it.name = name })
    }
}

class GroundPart(name: String, width: Float, val height: Float) : StaticObjectPart(name, width)

/** Birds of the given type flying over the ground at their flight height. */
class BirdsPart(val width: Float, val name: String, val groundName: String) : LandscapePart() {
    var birdType = "crow"
    private var flightHeight = 0f

    fun setFlightHeight(h: Float) {
        flightHeight = h
    }

    override fun doInit() {
        container.addChild(DisplayObject().also { it.name = birdType })
    }
}

/** Plants along the bottom edge, spaced between the gaps, up to the height. */
class LandscapeForeground(val name: String) : LandscapePart() {
    private var density = 1f
    private var minGap = 0f
    private var maxGap = 0f
    private var maxHeight = 0f
    var assetPath = ""

    fun setDensity(d: Float) {
        density = d
    }

    fun setMinGap(g: Float) {
        minGap = g
    }

    fun setMaxGap(g: Float) {
        maxGap = g
    }

    fun setMaxHeight(h: Float) {
        maxHeight = h
    }

    override fun doInit() {
        container.addChild(DisplayObject().also { it.name = assetPath })
    }
}
