package character

import stage.StageActor

/** One of an actor's scenes as his routine picks it: named, given its actor and readied before it runs. */
interface RoutineScene {
    fun getId(): String = javaClass.simpleName

    fun setActor(actor: StageActor)

    fun getActor(): StageActor

    /** He starts the scene from his plain pose. */
    fun setup() = getActor().resetState()
}
