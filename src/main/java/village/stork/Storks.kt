package village.stork

import rs.core.task.Task
import stage.ArenaPart
import stage.StageActor
import stage.StageScript
import village.script.SceneScript

/** The stork nest on the roof and its pair of storks. */
class Storks : ArenaPart() {
    private val actors = HashMap<String, StageActor>()

    inner class Stork(name: String) : StageActor(getArena(), name)

    /** The nest starts its season: the storks are on the roof. */
    inner class Nest : StageActor(getArena(), "stork_nest") {
        fun start() {
            activate()
            playAnimation("nest")
        }
    }

    private fun get(name: String): StageActor = actors.getOrPut(name) {
        (if (name == "stork_nest") Nest() else Stork(name)).also {
            it.worldX = 420f
            getArena().getContent().addChild(it)
        }
    }

    fun getNest() = get("stork_nest") as Nest

    fun getFirstStork(): StageActor = get("stork1")

    fun getSecondStork(): StageActor = get("stork2")

    fun loadTask(): Task? = getNest().requestLoad()
}

class FirstStorkScript(storks: Storks) : SceneScript(null, "fly_in", "land", "clatter")

class SecondStorkScript(storks: Storks) : SceneScript(null, "fly_in", "land", "feed")

/** The baby stork looks out of the nest; with bring set the stork brings it first. */
class StorkBabyScript(bring: Boolean) : StageScript() {
    init {
        if (bring) add(SceneScript(null, "fly_in", "baby_drop"))
        add(SceneScript(null, "baby_look"))
    }
}
