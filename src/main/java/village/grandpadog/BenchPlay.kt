/*
 * Offers a bench action at BENCH that is enabled only while the script's pages hold music_play,
 * and then yields a PlayingState action.
 */
package village.grandpadog

import actions.Action
import landscape.Landscape.Spot
import pets.BenchPlayAction

class BenchPlay ( private val script: VillageScript) : BenchPlayAction( Spot.BENCH ) {
    init {
        setOrder(34)
        setHeight(50f)
        setRange(arrayOf( -180f, 100f))
        setFlipped(false)
        setVisible( true )
    }

    override fun isEnabled(): Boolean =  script.pages.has( "music_play")

    override fun createAction(): Action {
        return PlayingState()
    }
}
