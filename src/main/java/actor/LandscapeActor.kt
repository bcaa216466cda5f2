package actor

import rs.core.task.Task
import stage.Arena
import stage.StageActor

/** A skeleton actor of a landscape part, placed at a named location of the landscape. */
open class LandscapeActor(arena: Arena, name: String) : StageActor(arena, name) {
    private var locationName: String? = null

    fun createLoadTask(): Task? = requestLoad()

    fun getSpineObject() = skeleton

    /** Loads the skeleton, then calls back with this actor. */
    fun loadThen(callback: (LandscapeActor) -> Unit) = whenLoaded { callback(this) }

    fun setLocationName(name: String) {
        locationName = name
    }

    fun getLocationName() = locationName
}
