/*
 * Runs grandpa's shaman dance. doInit creates a hidden buben skeleton actor, which is added to the
 * stage once it loads. doStart prepares the shaman sound, attaches the buben prop and brings
 * grandpa to map point 50. It then queues start, idle and dance, and sometimes an extra idle. The
 * dance plays the sound on its "snd" spine events. When the queue drains, onQueueEmpty queues
 * finish, a prop callback, a walk, a reset and the leave task. doStart must run before doDispose,
 * because doDispose reads the lateinit sound.
 */
package app.fishing

import anim.NamedAnimation
import audio.SoundClip
import geom.Offset
import rs.core.MpLogger
import rs.lib.mp.spine.SpineTrackEntry
import script.EventDispatcher
import script.IdleAction
import script.SkeletonActor
import actor.LandscapeActor
import task.Scene
import walk.PositionTask
import walk.ResetAction
import walk.WalkAction

class ShamanScene : BaseScene("grandpa_shaman"), EventDispatcher.JsEventListener<EventDispatcher.Event> {
    /**
     * Assigned only in doStart and disposed in doDispose; reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sound: SoundClip

    /**
     * Checked by getRotationAnim to decide which animations use the fixed forward rotation.
     */
    private val danceAnims = arrayOf("schaman/start", "schaman/finish", "schaman/idle", "schaman/dance", "joy/joy_jump")

    override fun doDispose() {
        getDispatcher().removeListener(this)
        getCharacter().removeProp("buben")
        sound.dispose()
    }

    // Events are ignored.
    override fun onEvent(event: EventDispatcher.Event) {
    }

    override fun doStart() {
        val clip = getStage().getSoundManager().createSound("village/shaman.ogg")
        // The clip is prepared before it is stored, so playSoundEvent only ever plays a prepared
        // clip.
        clip.prepare()
        sound = clip
        setMode(2)
        playBubenEffect(1)

        val pos = Offset(getMap().getPoint(50).getPosition())
        // In spawn mode 1 grandpa is placed at the point at once; otherwise he enters and walks
        // there.
        if (isSpawnMode(1)) {
            placeAt(pos)
        } else {
            enter()
            enqueue(PositionTask(pos))
        }
        // When MpLogger.rd is true, the start and idle steps are skipped and the dance starts from
        // its beginning.
        if (!MpLogger.rd) {
            enqueue(NamedAnimation("schaman/start"))
            enqueue(NamedAnimation("schaman/idle"))
        }
        val dance = NamedAnimation("schaman/dance")
        if (!MpLogger.rd) {
            dance.onTrackStart(::normalizeTrackTime)
        }
        // The sound hook is attached whether or not MpLogger.rd is set.
        dance.onSpineEvent(::playSoundEvent)
        enqueue(dance)
        // Adds a trailing idle in about half of the runs.
        if (getRandom().nextBoolean()) {
            enqueue(NamedAnimation("schaman/idle"))
        }
    }

    // Starts the dance 60 frames (at 30 fps) in.
    private fun normalizeTrackTime(track: SpineTrackEntry) {
        // 60 / 30 = 2.0, so the dance track begins at time 2.0.
        track.trackTime = 60 / 30f
    }

    private fun playSoundEvent(name: String) {
        // Other spine event names are ignored.
        if (name == "snd") {
            getSoundPlayer().play(sound)
        }
    }

    /**
     * Registered through addCallback in onQueueEmpty right after finish is queued; it moves the
     * buben prop to track 2.
     */
    private fun onDanceStart(scene: Scene) {
        playBubenEffect(2)
    }

    override fun getGotoBlocked(): Boolean {
        // True only when nothing is falling and the weather config is not "winter". For example,
        // dry autumn gives true, while rain or winter gives false.
        return !getLocation().conditions.weather.isPrecipitating() && getWeatherConfig() != "winter"
    }

    override fun onQueueEmpty() {
        enqueue(NamedAnimation("schaman/finish"))
        addCallback(::onDanceStart)
        enqueue(WalkAction(2))
        enqueue(ResetAction())
        enqueue(createLeaveTask())
        enqueue(IdleAction())
    }

    override fun doInit() {
        super.doInit()
        val actor = SkeletonActor(getVillage())
        actor.isVisible = false
        actor.name = "buben"
        actor.setSkeletonDir("grandpa")
        actor.setAtlasDir("grandpa")
        actor.setSkeletonFiles(arrayOf("buben.skel"))
        actor.setDefaultAnimation("animation")
        actor.scale = 1f
        actor.whenLoaded { attachBuben(actor, it as LandscapeActor) }
    }

    private fun attachBuben(actor: SkeletonActor, loaded: LandscapeActor) {
        // The actor loads asynchronously, so the stage may already be disposed by the time it
        // arrives; in that case it is not added.
        if (!getStage().disposed) {
            getStage().getContent().addChild(actor)
        }
    }

    /**
     * Attaches the `buben` prop to grandpa.
     */
    private fun playBubenEffect(track: Int) {
        // Props are cleared before the buben is attached on the given track at bubenOffset.
        getCharacter().clearProps()
        getCharacter().attachProp(track, 1, "buben", null, 0f, 1f, bubenOffset)
    }

    override fun getRotationAnim(walkAnim: String, isForward: Boolean): String? {
        if (danceAnims.contains(walkAnim)) {
            return if (isForward) "rotation/0" else null
        }

        return super.getRotationAnim(walkAnim, isForward)
    }

    companion object {
        /**
         * Places the buben 25 units up (negative Y) from grandpa's attach point.
         */
        private val bubenOffset = Offset(0f, -25f)
    }
}
