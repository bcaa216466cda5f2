package app.fishing

import audio.SoundPlayer
import character.Character
import geom.Offset
import motion.Motion
import rs.core.event.ValueSignal
import rs.core.event.ObservableValue
import landscape.Landscape
import village.grandpa.GrandpaGiftScript
import village.script.PersonPartScript
import village2.VillageArena
import stage.Arena
import village.motion.WalkToScript

/** The grandpa. His daily routine (GrandpaWander) picks his scenes and idles between them. */
class Grandpa(arena: Arena) : Character(arena, "grandpa") {
    private val soundPlayer = SoundPlayer()
    /** The props he holds, by name: the track and slot they hang on. */
    val props = LinkedHashMap<String, Pair<Int, Int>>()

    private val stepSignal = ValueSignal<Int>()
    val motion = Motion(this)
    val musicPlayer = audio.MusicPlayer()

    fun getSoundPlayer() = soundPlayer

    fun getStepSignal() = stepSignal

    fun attachProp(track: Int, slot: Int, name: String, skin: String?, x: Float, y: Float, offset: Offset, shift: Offset? = null, scale: Float = 1f) {
        props[name] = track to slot
    }

    fun removeProp(name: String) {
        props.remove(name)
    }

    fun clearProps() = props.clear()

    /** Skeletons shown in his slots (the sled in "pig"), by slot. */
    val slotSkeletons = HashMap<String, String>()

    fun addSkeletonToSlot(name: String, skin: String, scaleX: Float, scaleY: Float, x: Float, y: Float, rotation: Float, dy: Float, px: Float, py: Float, flip: Boolean, slot: String) {
        slotSkeletons[slot] = name
    }

    fun removeSkeletonFromSlot(slot: String) {
        slotSkeletons.remove(slot)
    }

    private var pseudoZ = Float.NaN

    /** A depth that puts him in front of or behind a prop he works at; NaN goes back to his own. */
    fun setPseudoZ(z: Float) {
        pseudoZ = z
    }

    override fun getDepth() = if (pseudoZ.isNaN()) worldZ else pseudoZ

    override fun createRoutine() = GrandpaWander()

    fun startDailyRoutine() = startRoutine()

    /** A scene turns his routine off; startScene has already put the scene in its place. */
    fun setEnabled(enabled: Boolean) {}

    /** Grandpa goes into his house: to the door (unless told not to), plays his way in and is gone. */
    class GoHomeAction(private val grandpa: Grandpa) : action.Action() {
        private var walkToDoor = true
        private var enterAnimation = "home_in" to "open_home_in"

        fun setWalkToDoor(b: Boolean) {
            walkToDoor = b
        }

        fun setEnterAnimation(animations: Pair<String, String>) {
            enterAnimation = animations
        }

        override fun onStart() {
            if (!walkToDoor) return enter()
            val door = grandpa.arena.getPathNetwork().getPoint(BaseScene.DOOR_POINT).getPosition().getCoords()[0]
            WalkToScript(door).start(grandpa) { if (isRunning) enter() }
        }

        private fun enter() {
            grandpa.playAnimation(enterAnimation.first) {
                if (!isRunning) return@playAnimation
                grandpa.isVisible = false
                finish()
            }
        }
    }

    fun isDisposed() = isDisposed

    /** His activity tells whether a joint scene holds him. */
    fun getInteractionState() = this

    private val busyFlag = ObservableValue(false)

    /** Set while he is held at a spot for a game with the dog. */
    fun getBusyFlag() = busyFlag

    fun lock(spot: Landscape.Spot) = busyFlag.setValue(true)

    fun unlock() = busyFlag.setValue(false)

    /** A gift left for him waits to be unwrapped. */
    fun hasPendingScript() = (arena as VillageArena).gifts.findGiftFor("grandpa") != null

    fun createPendingScript() = PersonPartScript(GrandpaGiftScript.Unwrap(this, checkNotNull((arena as VillageArena).gifts.findGiftFor("grandpa"))))

    /** A reset puts him in his plain pose, out of any joint scene; the script that runs him goes on until another replaces it (his wander resets him between its steps). */
    override fun reset() {
        exitInteraction()
        resetState()
    }

    override fun dispose() {
        script?.cancel()
        super.dispose()
    }

    fun showItem(track: Int, slot: Int, name: String, skin: String?, x: Float, y: Float, offset: Offset) = attachProp(track, slot, name, skin, x, y, offset)

    fun removeItem(name: String) = removeProp(name)
}
