/*
 * Landscape parts that each add a named display object to their container on init; the snow part
 * shows only while the day's season id matches its chosen season.
 */
package village2

import landscape.LandscapePart
import rs.core.event.DeltaEvent
import rs.lib.mp.pixi.DisplayObject
import season.SeasonMap

/** The clouds over the village. */
class CloudsPart : LandscapePart() {
    override fun doInit() {
        container.addChild(DisplayObject().also { it.name = "clouds" })
    }
}

/** Snow on the ground, shown only in its season. */
class WinterPart : LandscapePart() {
    private var season = SeasonMap.Season.WINTER

    /**
     * Visibility is not rechecked here, only at init or the next season change, so set it before
     * init.
     */
    fun setSeason(s: SeasonMap.Season) {
        season = s
    }

    private val onContextChange: (DeltaEvent?) -> Unit = { if (it?.has(DeltaEvent.SEASON) == true) update() }

    override fun doInit() {
        container.addChild(DisplayObject().also { it.name = "snow" })
        context.landscapeContextChange.add(onContextChange)
        update()
    }

    private fun update() {
        setVisible(context.getDay().getSeasonId() == season.id)
    }

    /**
     * Unhooks the listener that doInit added.
     */
    override fun doRemoved() {
        context.landscapeContextChange.remove(onContextChange)
    }
}
