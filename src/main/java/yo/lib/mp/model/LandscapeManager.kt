/*
 * Holds the default landscape id, which is null until loadTask runs. Start and afterYoModelLoaded
 * only log the current id.
 */
package yo.lib.mp.model

import app.Core
import landscapes.NativeLandscapeRepository
import rs.core.p
import rs.core.task.FunctionTask
import rs.core.task.Task

class LandscapeManager {
    /** The landscape shown where a location has none of its own. */
    var defaultLandscapeId: String? = null
        private set

    /**
     * Each read creates a new task. When run, it takes the stored setting or falls back to the
     * village landscape.
     */
    val loadTask: Task?
        get() = FunctionTask { defaultLandscapeId = Core.settings.getValue("defaultLandscapeId") as String? ?: DEFAULT_LANDSCAPE_ID }

    fun start() {
        p("LandscapeManager.start(), default=$defaultLandscapeId")
    }

    fun afterYoModelLoaded() {
        p("LandscapeManager.afterYoModelLoaded(), default=$defaultLandscapeId")
    }

    companion object {
        val DEFAULT_LANDSCAPE_ID = NativeLandscapeRepository.VILLAGE_ID
    }
}
