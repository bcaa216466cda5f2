package action

import android.os.Handler
import android.os.Looper
import app.fishing.BaseScene
import rs.lib.mp.spine.SpineTrackEntry
import stage.StageScript

/** One step of a scene's queue; it ends with finish(). A step that overrides onTick is ticked each frame. */
open class Action : StageScript() {
    private var owner: BaseScene? = null
    private val handler = Handler(Looper.getMainLooper())

    fun setScene(scene: BaseScene) {
        owner = scene
    }

    fun script(): BaseScene = checkNotNull(owner) { "action is not queued in a scene" }

    open fun getName(): String = javaClass.simpleName

    open fun getStateName() = getName()

    open fun describe() = getName()

    open fun onStart() {}

    open fun startTakeWater() {}

    open fun onTick(dt: Float) {}

    open fun updateTakeWater(dt: Float) {}

    open fun start() {
        onStart()
        startTakeWater()
    }

    open fun update(dt: Float) {
        onTick(dt)
        updateTakeWater(dt)
    }

    override fun doStart() {
        start()
        if (isRunning) handler.postDelayed(::tick, FRAME_MS)
    }

    private fun tick() {
        if (!isRunning) return
        update(FRAME_MS / 1000f)
        handler.postDelayed(::tick, FRAME_MS)
    }

    /** Ends the step once the track's animation has completed. */
    fun tickTrack(track: Int, dt: Float) = tickTrackThen(track, dt) {}

    /** Time is kept by the track itself; a step only ticks it. */
    fun advance(dt: Float) {}

    fun tickTrackThen(track: Int, dt: Float, then: () -> Unit) {
        val entry = getActor().skeleton.state.getCurrent(track)
        if (entry == null || entry.isComplete) {
            then()
            finish()
        }
    }

    fun actor() = getActor()

    companion object {
        const val FRAME_MS = 33L
    }
}

/** Waits until the task has finished (a skeleton loading, say). */
class WaitTaskAction(private val task: rs.core.task.Task?) : Action() {
    override fun onStart() {
        if (task == null || task.isFinished) finish() else task.onFinishSignal.once { if (isRunning) finish() }
    }
}

/** Plays the named animation once on track 0; the step ends when it completes. */
open class NamedAnimation(private val name: String) : Action() {
    private var trackStart: ((SpineTrackEntry) -> Unit)? = null
    private var spineEvent: ((String) -> Unit)? = null
    private val eventListener: (String) -> Unit = { if (!it.startsWith("start:") && !it.startsWith("complete:")) spineEvent?.invoke(it) }
    private var entry: SpineTrackEntry? = null

    override fun getName() = name

    fun onTrackStart(callback: (SpineTrackEntry) -> Unit) {
        trackStart = callback
    }

    /** Named events of the animation (start and complete are the track's own). */
    fun onSpineEvent(callback: (String) -> Unit) {
        spineEvent = callback
    }

    override fun onStart() {
        val skeleton = getActor().skeleton
        if (spineEvent != null) skeleton.onEvent.add(eventListener)
        val entry = skeleton.setAnimation(0, name, false) { if (isRunning) finish() }
        this.entry = entry
        trackStart?.invoke(entry)
    }

    /** The track entry the animation plays in, once started. */
    fun trackEntry() = entry

    override fun doFinish() = getActor().skeleton.onEvent.remove(eventListener)

    override fun doCancel() = doFinish()
}
