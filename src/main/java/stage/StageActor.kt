package stage

import rs.core.task.FunctionTask
import rs.core.task.Task
import rs.lib.mp.gl.actor.Layered
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.spine.SpineObject
import village.ground.VillageGround

/**
 * An actor of an arena: a skeleton placed in the world on a ground layer, driven by one script at a
 * time. Loading makes the skeleton; whenLoaded callbacks run once it is there.
 */
open class StageActor(val arena: Arena, actorName: String) : DisplayObject(), Layered {
    // Named apart on the JVM so that scripts can also call getWorldX()/setDirection() (SkeletonActor).
    @get:JvmName("worldXProp") @set:JvmName("worldXProp")
    var worldX = 0f
    var worldY = 0f
    @get:JvmName("worldZProp") @set:JvmName("worldZProp")
    var worldZ = 0f
    /** The stand-in renderer draws the world unscaled from the screen's left edge: screen x is world x. */
    var screenX: Float
        get() = worldX
        set(v) {
            worldX = v
        }
    /** 1 faces right, 2 faces left. */
    @get:JvmName("directionProp") @set:JvmName("directionProp")
    var direction = 1
    @get:JvmName("scriptProp")
    var script: StageScript? = null
        private set
    var isActive = false
        private set
    private var groundLayer: VillageGround.Layer? = null
    private var loadTask: Task? = null
    val skeleton = SpineObject(actorName)

    init {
        name = actorName
    }

    fun setLayer(layer: VillageGround.Layer) {
        groundLayer = layer
    }

    fun getLayer(): VillageGround.Layer? = groundLayer

    override fun getDepth() = worldZ

    fun setWorldPositionXZ(position: FloatArray) {
        worldX = position[0]
        worldZ = position[1]
    }

    /** The skeleton data is made by the spine stand-in at once, so the task is finished when returned. */
    open fun requestLoad(): Task? {
        val task = loadTask ?: FunctionTask { doLoad() }.also { loadTask = it }
        task.start()
        return task
    }

    protected open fun doLoad() {}

    fun whenLoaded(callback: (StageActor) -> Unit): Task? {
        val task = requestLoad()
        if (task == null || task.isFinished) callback(this) else task.onFinishSignal.once { callback(this) }
        return task
    }

    fun activate() {
        isActive = true
        isVisible = true
    }

    fun resetState() {
        skeleton.clearTracks()
    }

    fun playAnimation(animation: String, loop: Boolean = false, onComplete: (() -> Unit)? = null) {
        skeleton.setAnimation(0, animation, loop, onComplete)
    }

    /** The running script is cancelled first, so one script drives the actor at a time. */
    fun runScript(s: StageScript, onFinish: (() -> Unit)? = null) {
        script?.cancel()
        script = s
        s.start(this) {
            if (script === s) script = null
            onFinish?.invoke()
            if (script == null) onIdle()
        }
    }

    /** Called when a script ended and no other took over. */
    protected open fun onIdle() {}

    fun launchScript(s: StageScript) {
        activate()
        runScript(s)
    }

    open fun reset() {
        script?.cancel()
        script = null
        resetState()
    }

    override fun dispose() {
        reset()
        skeleton.dispose()
        isActive = false
        parent?.removeChild(this)
        super.dispose()
    }

    /** Its depth from the camera; the stand-in renderer's world is unscaled, a unit a metre. */
    fun getDistanceMeters() = worldZ
}
