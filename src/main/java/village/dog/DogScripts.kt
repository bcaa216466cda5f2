package village.dog

import stage.AnimationsScript
import stage.StageScript
import village.animal.Pose
import village.grandpadog.Dog
import village.script.ActorScript
import village.script.SceneScript

/** The dog's script: its steps, the UFO, or its guarding when made for a dog (from the start pose). */
class DogScript() : ActorScript() {
    private var startPose: Pose? = null

    constructor(dog: Dog) : this() {
        setActor(dog)
        setUsual(dog.createRoutine())
    }

    fun setStartPose(p: Pose) {
        startPose = p
    }

    fun setUfoMode() = setOwn(ufo.UfoActivity("dogUfoAbduction"))

    override fun doStart() {
        startPose?.let { (getActor() as Dog).setPose(it) }
        super.doStart()
    }
}

/** The dog sniffs, digs and finds the item. */
class DogFindScript : StageScript() {
    private var item = "bone"

    fun setItem(name: String) {
        item = name
    }

    override fun doStart() {
        add(AnimationsScript("sniff", "dig", "find_$item"))
        finish()
    }
}

class DogTestScript : SceneScript(null, "sit", "walk", "bark")
