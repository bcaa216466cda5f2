package village.cat

import character.Character
import stage.Arena
import village.ground.VillageGround
import village.script.ActorScript
import village.script.RoutineScript
import village.script.ScenePart
import village.script.SceneScript
import landscape.VillageLand
import pet.CatPose
import stage.Command
import stage.Result
import stage.Stage
import village2.VillageArena

/** A cat. It wanders the village's levels (CatWanderScript), which answers the village's requests. */
class Cat(arena: Arena) : Character(arena, "cat") {
    private var wander: CatWanderScript? = null
    private var color = "red"
    private var scale = 1f
    private var scaleOverride = Float.NaN
    private var interactive = true
    private var removed = false
    private var moveMode = "walk"
    private var autoTurn = true
    private val abductionState = AbductionState()

    class AbductionState {
        private var value = false

        fun getValue() = value

        fun setValue(b: Boolean) {
            value = b
        }
    }

    /** The path of a level: its depth. */
    inner class Track {
        fun getZ(x: Float) = (getLevelId() as? VillageLand.LevelId)?.z ?: worldZ
    }

    override fun createRoutine() = CatWanderScript(this).also { wander = it }

    fun startWandering() = startRoutine()

    /** Asks the wandering cat; a busy or refusing cat, or one off the tree for grandma's play, can't. */
    override fun canInteract(name: String): Boolean {
        if (!super.canInteract(name)) return false
        val answer = requestActivity(name)
        if (answer != Result.PASS) return answer == Result.ACCEPT
        return name != "cat_play_grandma" || getLayer() == VillageGround.Layer.TREE
    }

    /** An activity the village asks of the cat, answered by its wandering while that runs. */
    fun requestActivity(id: String): Result {
        val w = wander?.takeIf { it.isRunning } ?: return Result.PASS
        if (!w.isInterruptible()) return Result.REJECT
        return w.onActivityRequest(id)
    }

    /** Leaving a scene, the wandering cat walks off out of sight (CatWanderScript.onExit). */
    override fun exitInteraction() {
        super.exitInteraction()
        wander?.takeIf { it.isRunning }?.onExit()
    }

    fun cancelScripts() {
        script?.cancel()
    }

    /** Drops what the cat's wandering had queued. */
    fun resetScripts() {
        (script as? Command)?.clearCommands()
    }

    fun halt() = playAnimation("idle", true)

    fun setPose(pose: CatPose) = playAnimation(pose.animation, true)

    fun setColor(c: String) {
        color = c
    }

    fun getColor() = color

    /** NaN clears the override. */
    fun setScaleOverride(s: Float) {
        scaleOverride = s
    }

    fun getScale() = if (scaleOverride.isNaN()) scale else scaleOverride

    fun getAbductionState() = abductionState

    fun setInteractive(b: Boolean) {
        interactive = b
    }

    /** A removed cat is out of the village until it is put back (UserInteraction.addActorToStage). */
    fun setRemoved(b: Boolean) {
        removed = b
        if (b) setVisible(false)
    }

    fun setMoveMode(mode: String) {
        moveMode = mode
        playAnimation(mode, true)
    }

    fun setAutoTurn(b: Boolean) {
        autoTurn = b
    }

    /** A cat in sight on a level; one hidden or off every level is placed again. */
    fun isOnStage() = !removed && isVisible() && getLevelId() !== Stage.Level.undefined()

    fun isTraced() = getTrace() != null

    /** Where the village's edge is on that side, just out of sight. */
    fun getEdgeX(direction: Int) = if (direction == 1) EDGE_RIGHT else EDGE_LEFT

    fun getTrack() = Track()

    /** Comes in at the edge behind its facing, on its level. */
    fun spawn() {
        removed = false
        setVisible(true)
        setWorldX(getEdgeX(if (direction == 1) 2 else 1))
        setWorldZ(getTrack().getZ(worldX))
    }

    companion object {
        const val EDGE_LEFT = -100f
        const val EDGE_RIGHT = 1800f
    }

    private val places = HashSet<Int>()

    /** A place the cat has been called to (grandma's seat as she knits). */
    fun hasPlace(p: Int) = p in places

    /** Calls the cat to the scene that waits for it there; the place is its own once its wandering takes the call. */
    fun addPlace(p: Int) {
        val scene = (arena as VillageArena).villageState.getInteractions().findForActor(name) ?: return
        if (requestActivity(scene.getKey()) == Result.ACCEPT) places.add(p)
    }
}

/** The cat's script: its steps, a fight with the second cat, the UFO, or its wandering when made for a cat. */
class CatScript() : ActorScript() {
    constructor(cat: Cat) : this() {
        setActor(cat)
        setUsual(cat.createRoutine())
    }

    fun setFight() = setMode("fight_hiss", "fight_jump", "fight_run")

    fun setUfoMode() = setOwn(UfoCatScript.UfoCatActivity())
}

class CatTestScript : SceneScript(null, "sit", "walk", "wash")

class CatBootsScene {
    /** Walks across the yard in boots, to the side the direction gives. */
    class Walk(private val direction: Int) : ScenePart("boots_on", "boots_walk", "boots_off") {
        override fun getX(): Float = if (direction == 1) 1500f else 200f
    }
}

class CatRoofScene {
    class Climb : ScenePart("roof_climb", "roof_sit", "roof_down") {
        override fun getX(): Float = 420f
    }
}
