package access

import rs.core.task.AsyncTaskAccess
import yo.lib.mp.model.YoModel

object ActivityAccess {
    /** A screen waits for the model to load, as the app's other screens do. */
    val defaultAccess: AsyncTaskAccess
        get() = YoModel.buildAsyncAccess()
}
