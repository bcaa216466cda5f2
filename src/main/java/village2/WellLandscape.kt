/*
 * Shows grandpa's well as a skeleton actor inside the village arena. initActor builds the actor,
 * createTask loads it, and placeActor positions it from the scene location WELL_POINT and adds it
 * to the container. removeActor and disposeActor undo this, and because the actor is lateinit,
 * initActor must run first.
 */
package village2

import actor.LandscapeActor
import landscape.LandscapePart
import nativeland.SkeletonActor

class WellLandscape : LandscapePart() {
    val village get() = (landscape as VillageLandscape).villageArena
    lateinit var actor: LandscapeActor
    val locationName get() = landscape.context.model.location.getName()

    companion object {
        private const val WELL_POINT = 33
    }

    fun getSkeletonActor() = actor

    override fun createTask() = actor.createLoadTask()

    override fun removeActor() {
        container.removeChild(actor)
    }

    override fun disposeActor() {
        actor.skeleton.dispose()
    }

    override fun initActor() {
        val actor = SkeletonActor(village)
        actor.name = "well"
        actor.setSkeletonDir("grandpa")
        actor.setAtlasDir("grandpa")
        actor.setSkeletonFiles(arrayOf("well.skel"))
        actor.setDefaultAnimation("animation")
        actor.scale = 0.78124994f
        actor.bounds.set(actor.calculateBounds())
        this.actor = actor
    }

    override fun placeActor() {
        actor.setLocationName(locationName)
        // X comes from the location's first value and Z from its second value plus 2, with Y fixed
        // at 0.
        val offset = village.sceneContext.getLocation(WELL_POINT).position
        actor.worldX = offset.values[0]
        actor.worldY = 0f
        actor.worldZ = offset.values[1] + 2f
        actor.isVisible = true
        container.addChild(actor)
    }

}
