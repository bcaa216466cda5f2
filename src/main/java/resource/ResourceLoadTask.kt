package resource

import rs.core.task.Task

/** Loads the resource manifest of a landscape folder. */
class ResourceLoadTask(val path: String) : Task()
