package village.grandpadog

import character.Character
import stage.Arena
import village.animal.Pose
import village.script.RoutineScript

/** The dog. It guards the yard from its kennel. */
class Dog(arena: Arena) : Character(arena, "dog") {
    private var pose = Pose.STAND
    private val kennel = Kennel()

    class Kennel {
        fun getEntranceX() = 250f
    }

    fun getKennel() = kennel

    fun setPose(p: Pose) {
        pose = p
        playAnimation(if (p == Pose.SIT) "sit" else "stand")
    }

    fun getPose() = pose

    override fun createRoutine() = RoutineScript(150f, 700f, "sit", "bark", "sniff")

    fun startGuarding() = startRoutine()
}
