// Stand-in for the maker's rs.lib.mp.spine skeletal-animation runtime: no drawing; tracks play named animations for a set time.
package rs.lib.mp.spine

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import rs.core.event.ValueSignal

/** One animation playing on a track; times are in seconds, as the runtime gives them. */
class SpineTrackEntry(val trackIndex: Int, val animationName: String, val loop: Boolean, val trackDuration: Float) {
    internal var startMs = SystemClock.uptimeMillis()
    internal var endMs = -1L

    private var timeShift = 0f

    /** Setting it moves the track to that time (a scene starting an animation part-way). */
    var trackTime: Float
        get() = ((if (endMs >= 0) endMs else SystemClock.uptimeMillis()) - startMs) / 1000f + timeShift
        set(v) {
            timeShift += v - trackTime
        }

    val isComplete: Boolean
        get() = !loop && trackTime >= trackDuration

    /** Called with the state, the event type (3 complete, 5 a named event), the entry and the event's name. */
    internal var listener: ((SpineAnimationState, Int, SpineTrackEntry, String) -> Unit)? = null

    fun setListener(l: (SpineAnimationState, Int, SpineTrackEntry, String) -> Unit) {
        listener = l
    }

    fun removeListener() {
        listener = null
    }
}

class SpineAnimationState(private val skeleton: SpineObject) {
    fun getCurrent(track: Int): SpineTrackEntry? = skeleton.tracks[track]

    fun tracks(): Array<SpineTrackEntry?> = Array((skeleton.tracks.keys.maxOrNull() ?: -1) + 1) { skeleton.tracks[it] }
}

/**
 * A skeleton: each animation set on a track plays for [DURATION_MS] (a looped one until replaced), fires its
 * events "start" and "complete" and is recorded in [played], in order.
 */
class SpineObject(val name: String) {
    internal val tracks = HashMap<Int, SpineTrackEntry>()
    private val queues = HashMap<Int, ArrayDeque<SpineTrackEntry>>()
    val state = SpineAnimationState(this)
    val played = ArrayList<String>()
    /** Fired with "start:<animation>", "complete:<animation>". */
    val onEvent = ValueSignal<String>()
    var isDisposed = false
        private set
    private val handler = Handler(Looper.getMainLooper())

    fun setAnimation(track: Int, animation: String, loop: Boolean, onComplete: (() -> Unit)? = null): SpineTrackEntry {
        queues.remove(track)
        return start(SpineTrackEntry(track, animation, loop, DURATION_MS / 1000f), onComplete)
    }

    /** Queues the animation after the track's current one; it starts at once when the track is idle. */
    fun addAnimation(track: Int, animation: String, loop: Boolean): SpineTrackEntry {
        val entry = SpineTrackEntry(track, animation, loop, DURATION_MS / 1000f)
        val current = tracks[track]
        if (current == null || current.isComplete) return start(entry, null)
        queues.getOrPut(track) { ArrayDeque() }.addLast(entry)
        return entry
    }

    private fun start(entry: SpineTrackEntry, onComplete: (() -> Unit)?): SpineTrackEntry {
        val track = entry.trackIndex
        val animation = entry.animationName
        val loop = entry.loop
        tracks[track]?.let { it.endMs = SystemClock.uptimeMillis() }
        entry.startMs = SystemClock.uptimeMillis()
        tracks[track] = entry
        played.add(animation)
        onEvent.fire("start:$animation")
        if (!loop) {
            handler.postDelayed({
                if (!isDisposed && tracks[track] === entry) {
                    onEvent.fire("complete:$animation")
                    entry.listener?.invoke(state, 3, entry, "complete")
                    onComplete?.invoke()
                    if (tracks[track] === entry) queues[track]?.removeFirstOrNull()?.let { start(it, null) }
                }
            }, DURATION_MS)
        }
        return entry
    }

    /** Mixing is the renderer's; here the animation just replaces the track's. */
    fun setAnimation(track: Int, animation: String, loop: Boolean, mix: Boolean) = setAnimation(track, animation, loop)

    val slotAlpha = HashMap<String, Float>()
    var useCulling = true
    var isPlaying = true

    fun setSlotAlpha(slot: String, a: Float) {
        slotAlpha[slot] = a
    }

    @JvmName("setCulling")
    fun setUseCulling(b: Boolean) {
        useCulling = b
    }

    @JvmName("setPlayingState")
    fun setPlaying(b: Boolean) {
        isPlaying = b
    }

    fun clearTracks() {
        for (entry in tracks.values) entry.endMs = SystemClock.uptimeMillis()
        tracks.clear()
        queues.clear()
    }

    fun dispose() {
        clearTracks()
        isDisposed = true
    }

    /** Slots' attachments as set (an empty name empties the slot), slots' colour transforms, and the skeleton's own (r, g, b, a). */
    val attachments = HashMap<String, String>()
    val slotColorTransforms = HashMap<String, FloatArray>()
    private val colorTransform = floatArrayOf(1f, 1f, 1f, 1f)

    fun setAttachment(slot: String, name: String) {
        if (name.isEmpty()) attachments.remove(slot) else attachments[slot] = name
    }

    fun setSlotColorTransform(slot: String, ct: FloatArray, b: Boolean) {
        slotColorTransforms[slot] = ct.copyOf()
    }

    /** The transform to change, then applied: nothing is drawn here. */
    fun requestColorTransform() = colorTransform

    fun applyColorTransform() {}

    companion object {
        const val DURATION_MS = 1000L
    }
}

/** Owns the skeleton data of one renderer. */
class RsSpineManager(val renderer: Any?) {
    var isDisposed = false
        private set

    fun dispose() {
        isDisposed = true
    }
}
