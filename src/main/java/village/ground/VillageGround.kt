package village.ground

import path.PathNetwork
import village2.VillageLandscape

/** The village's ground, front to back. */
class VillageGround {
    enum class Layer { ABOVE_ROAD, ROAD, YARD, FIELD, MEADOW, TREE }
}

class Lane(private val layer: VillageGround.Layer) {
    fun getLayer() = layer
}

/** The arena's lanes over its path network; attached to the landscape they stand in. */
class VillageLanes(private val network: PathNetwork) {
    var landscape: VillageLandscape? = null
        private set
    private val yard = Lane(VillageGround.Layer.YARD)
    private val field = Lane(VillageGround.Layer.FIELD)
    private val meadow = Lane(VillageGround.Layer.MEADOW)

    fun attach(landscape: VillageLandscape) {
        this.landscape = landscape
    }

    fun getYard() = yard

    fun getField() = field

    fun getMeadow() = meadow
}
