package script

typealias IdleAction = stage.IdleAction
typealias SkeletonActor = nativeland.SkeletonActor

/** The scene's own events; a scene listening to them removes itself when it ends. */
class EventDispatcher {
    interface JsEventListener<T> {
        fun onEvent(event: T)
    }

    class Event(val type: String)

    private val listeners = ArrayList<JsEventListener<Event>>()

    fun addListener(l: JsEventListener<Event>) {
        listeners.add(l)
    }

    fun removeListener(l: JsEventListener<Event>) {
        listeners.remove(l)
    }
}

/** Where a scene's chopping happens: the point grandpa stands at, facing, and the track; auto walks him there. */
open class Chopper {
    private var pointId = 0
    private var facing = 1f
    private var trackIndex = 0
    private var auto = false

    fun setPointId(id: Int) {
        pointId = id
    }

    fun getPointId() = pointId

    fun setFacing(f: Float) {
        facing = f
    }

    fun getFacing() = facing

    fun setTrackIndex(i: Int) {
        trackIndex = i
    }

    fun setAuto(b: Boolean) {
        auto = b
    }

    fun isAuto() = auto

    open fun getOwner(): task.Scene? = null
}

/** Plays a scene's animations on its actor's tracks. */
open class SpineAnimator(private val script: Command) {
    private val skeleton get() = (script as stage.StageScript).getActor().skeleton
    private var baseAnimation = "idle"

    /** The animation the engine plays (walk while walking); the scene may play its own in its place. */
    fun setBaseAnimationName(name: String) {
        baseAnimation = name
    }

    fun getBaseAnimationName() = baseAnimation

    fun getTrackEntries(): Array<rs.lib.mp.spine.SpineTrackEntry?> = Array(TRACKS) { skeleton.state.getCurrent(it) }

    fun playAnimation(track: Int, name: String, loop: Boolean): rs.lib.mp.spine.SpineTrackEntry? = play(track, name, loop)

    open fun setTrack(trackIdx: Int, data: skeleton.TrackRequest): rs.lib.mp.spine.SpineTrackEntry =
        skeleton.setAnimation(trackIdx, data.name, data.loop)

    fun play(track: Int, name: String, loop: Boolean) = skeleton.setAnimation(track, name, loop)

    /** A queued play starts when the track's current animation completes. */
    fun play(track: Int, name: String, loop: Boolean, queued: Boolean): rs.lib.mp.spine.SpineTrackEntry? =
        if (queued) skeleton.addAnimation(track, name, loop) else play(track, name, loop)

    companion object {
        const val TRACKS = 4
    }
}
