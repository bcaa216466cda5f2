package village.grandpadog

import character.Character
import stage.Arena
import village.animal.Pose
import camera.Camera3d
import landscape.Landscape.Spot
import util.Bounds
import village.motion.WalkToScript
import script.Command as ScriptCommand

/** The dog. It guards the yard from its kennel (GrandpaDogScript), which answers the village's requests. */
class Dog(arena: Arena) : Character(arena, "dog") {
    private var pose = Pose.STAND
    private val kennel = Kennel()
    private var guard: GrandpaDogScript? = null
    private var spot = Spot.ABOVE_ROAD
    private val camera = Camera3d()

    /** What the dog carries: nothing, a bone to hide or a sausage to eat. */
    enum class State { NONE, BONE, SAUSAGE }

    /** Where the dog is headed, found on the spot at x. */
    class Destination(val x: Float, val spot: Spot)

    var state = State.NONE
    var boneSpot = Spot.BACKYARD
    var destination: Destination? = null
    /** When the dog last played by the bench, in ms of Clock.now(). */
    var lastBench = 0L

    /** A copy of the x span the dog guards; a script may widen it for itself. */
    val bounds: Bounds get() = Bounds(MIN_X, MAX_X)

    val isBusy: Boolean
        @JvmName("isBusyProp") get() = isBusy()

    class Kennel {
        fun getEntranceX() = KENNEL_X
    }

    class HomePoint(val x: Float)

    fun homePoint() = HomePoint(KENNEL_X)

    fun playActivity(id: String) = startActivity(id)

    fun resetPose() = setPose(Pose.STAND)

    fun setSpot(s: Spot) {
        spot = s
    }

    fun getSpot() = spot

    fun walk() = runScript(WalkToScript(spot.x))

    /** Just out of sight on that side. */
    fun offscreenX(direction: Int) = if (direction == 1) OFFSCREEN_RIGHT else OFFSCREEN_LEFT

    fun getCamera() = camera

    /** Asks the guarding dog; a busy or refusing dog can't. */
    override fun canInteract(name: String): Boolean {
        if (!super.canInteract(name)) return false
        val g = guard ?: return true
        return g.acceptActivity(name) != ScriptCommand.REJECT
    }

    companion object {
        const val KENNEL_X = 250f
        const val MIN_X = 150f
        const val MAX_X = 700f
        const val OFFSCREEN_LEFT = -100f
        const val OFFSCREEN_RIGHT = 1800f
    }

    fun getKennel() = kennel

    fun setPose(p: Pose) {
        pose = p
        playAnimation(if (p == Pose.SIT) "sit" else "stand")
    }

    fun getPose() = pose

    override fun createRoutine() = GrandpaDogScript(this).also { guard = it }

    fun startGuarding() = startRoutine()

    fun getPlaceKind() = spot

    /** Grandpa's game waiting for the dog claims it on the spot: a dog that plays the game goes there (its guard sends it). */
    fun tryOccupy(s: Spot): Boolean {
        val key = (arena as village2.VillageArena).grandpa.getInteraction()?.getKey() ?: return false
        if (!canInteract(key)) return false
        setSpot(s)
        return true
    }
}
