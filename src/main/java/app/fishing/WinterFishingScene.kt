/*
 * Runs a winter ice-fishing scene for the grandpa skeleton. doStart preloads five sound clips,
 * announces the "fishing" state, and either queues the walk and intro animations or, on a resume
 * at step 1, fast-forwards past them. From then on, updateFishingState queues one action per call,
 * picked at random: idle, sleep, a fail with garbage or cola, or a catch. Once elapsed time passes
 * the fishing limit, it queues the finish sequence instead. The inner action classes set skeleton
 * attachments and hook track listeners so that animation events play the shared clips. doFinish
 * removes both fishing states and disposes the clips that doStart created.
 */
package app.fishing

import actor.Command
import stage.EventDispatcher
import stage.IdleAction
import nativeland.SkeletonActor
import actor.SceneProgress
import action.Action
import action.NamedAnimation
import audio.SoundClip
import graphics.Color
import graphics.Interpolation
import geom.Offset
import effects.ColorTransform
import effects.Easing
import village.cat.UserInteraction
import movement.ResetAction
import movement.WalkAction
import kotlin.random.Random

class WinterFishingScene : BaseScene("grandpa_winter_fishing"), EventDispatcher.EventListener<Any> {
    private lateinit var soundFloat: SoundClip
    private lateinit var soundFishBucket: SoundClip
    private lateinit var soundDrinkingCola: SoundClip
    private lateinit var soundCan: SoundClip
    private lateinit var soundEeh: SoundClip
    /**
     * Set only by a user interaction request. While "fishing_sleep" holds, it makes
     * updateFishingState always queue another sleep instead of rolling the 80% chance.
     */
    private var interactionRequested: Boolean = false
    /**
     * Written by each success animation's start and read by ActionAnimation.update to decide on
     * the gold glow. It stays empty until the first catch.
     */
    private var fishType: String = ""

    override fun onEvent(e: Any) {
        // The cast assumes every event delivered here is an EventDispatcher.Event; any other type
        // throws ClassCastException.
        onInteractionRequest(e as EventDispatcher.Event)
    }

    override fun resetAttachments(v: Action) {
        // Clears the garbage, fish and glare attachments that fail and success animations set, so
        // nothing from the previous action stays visible. The base reset runs after this.
        val skeleton = this.skeleton()
        skeleton.setAttachment("garbage", "")
        skeleton.setAttachment("fish", "")
        skeleton.setAttachment("fx_0003_glare_3", "")
        super.resetAttachments(v)
    }

    override fun isWinter(): Boolean {
        // Both conditions are needed: a paused context reports no winter even in the "winter"
        // season.
        return !this.context().isPaused() && this.seasonId() == "winter"
    }

    override fun blockAnimation(baseAnim: String): Boolean {
        return false
    }

    override fun doStart() {
        // These clips are shared by the track listeners of every later action. They are lateinit,
        // so a listener firing before doStart would throw.
        this.soundFloat = this.landscape().soundManager().createSound("village/float.ogg").also { it.preload() }
        this.soundFishBucket = this.landscape().soundManager().createSound("village/fish_bucket.ogg").also { it.preload() }
        this.soundDrinkingCola = this.landscape().soundManager().createSound("village/drinking_cola.ogg").also { it.preload() }
        this.soundCan = this.landscape().soundManager().createSound("village/can.ogg").also { it.preload() }
        this.soundEeh = this.landscape().soundManager().createSound("village/eeh.ogg").also { it.preload() }
        this.dispatcher().dispatch(Command.StateCommand("fishing"))
        // On a start at step 1, the walk to point 40 is fast-forwarded and step 1 is set again
        // afterwards.
        if (this.isStep(1)) {
            this.fastForward(40)
            this.setStep(1)
            return
        }
        // The bucket popup stays up during the walk; the "fishing/winter/start" action removes it,
        // and the finish action shows it again.
        this.popupHelper().showItem(2, 2, "bucket", null, 0f, 1f, Offset(0f, -40f))
        this.resetSteps()
        this.addAction(WalkAction(40))
        // Step 1 is recorded after the walk but before the intro animations. A start after this
        // point takes the fast-forward branch above and skips the intro.
        this.addAction(SceneProgress.SetStep(1))
        this.addAction(this.ActionAnimation("fishing/winter/start"))
        this.addAction(this.ActionAnimation("fishing/winter/drill_hole"))
        this.addAction(this.ActionAnimation("fishing/winter/start_2"))
    }

    override fun createBucket() {
        super.createBucket()
        // The actor starts hidden and joins the stage container only after its files load. A
        // landscape disposed while loading never receives it.
        val bucket = SkeletonActor(this.spineContext())
        bucket.isVisible = false
        bucket.name = "bucket"
        bucket.setSkeletonDir("grandpa")
        bucket.setAtlasDir("grandpa")
        bucket.setSkeletonFiles(arrayOf("bucket.skel"))
        bucket.setDefaultAnimation("animation")
        bucket.scale = 1f
        bucket.whenLoaded { _ ->
            if (!this@WinterFishingScene.landscape().isDisposed) {
                val stage = this@WinterFishingScene.landscape().container()
                stage.addChild(bucket)
            }
        }
    }

    override fun doFinish() {
        this.propHelper().removeItem("bucket")
        // The cat stops watching: the fishing and the sleep at the hole end with the scene.
        this.dispatcher().removeState("fishing")
        this.dispatcher().removeState("fishing_sleep")
        this.soundFloat.dispose()
        this.soundDrinkingCola.dispose()
        this.soundFishBucket.dispose()
        this.soundCan.dispose()
        this.soundEeh.dispose()
    }

    override fun unregisterEvents() {
        this.dispatcher().removeListener(this)
    }

    override fun registerEvents() {
        this.dispatcher().addListener("interaction_request", this)
    }

    fun onInteractionRequest(event: EventDispatcher.Event) {
        if (event.type() != "interaction_request") {
            return
        } else {
            // A null sender throws IllegalStateException here. Senders that are not a
            // UserInteraction are ignored without a response.
            val sender = checkNotNull(event.sender())
            if(sender is UserInteraction) {
                this.interactionRequested = true
                // Interactions are only expected while grandpa sleeps at the ice hole
                check(this.dispatcher().hasState("fishing_sleep"))
                // The reply carries this scene as sender and the value 1.
                this.dispatcher().dispatch(EventDispatcher.Event("interaction_response", this, 1))
            }
        }
    }

    /**
     * Worked chances for a call that does not start asleep: idle 0.5, sleep 0.5×0.3 = 0.15, cola
     * fail 0.5×0.7×0.3×0.3 ≈ 0.032, plain fail 0.5×0.7×0.3×0.7 ≈ 0.074, success 0.5×0.7×0.7 =
     * 0.245. Each nextFloat call is a fresh draw.
     */
    override fun updateFishingState() {
        if (this.elapsedTime() > FishingScene.maxDuration()) {
            this.dispatcher().removeState("fishing")
            this.queueFinishSequence()
        } else {
            if (this.dispatcher().hasState("fishing_sleep")) {
                if (this.interactionRequested || Random.nextFloat() < 0.8f) {
                    this.addAction(this.SleepAnimation())
                    return
                }

                // There is no return after waking, so the same call also rolls and queues one of
                // the actions below.
                this.playSleepFinish()
            }

            if (Random.nextFloat() < 0.5f) {
                this.addAction(this.ActionAnimation("fishing/winter/idle"))
                return
            }

            if (Random.nextFloat() < 0.3f) {
                this.startSleep()
                return
            } else if (Random.nextFloat() < 0.3f) {
                if (Random.nextFloat() < 0.3f) {
                    this.addAction(this.FailAnimation("fishing/winter/fail_cola"))
                    return
                }

                this.addAction(this.FailAnimation("fishing/winter/fail"))
                return
            }

            this.addAction(this.ActionAnimation("fishing/winter/success"))
        }
    }

    private fun startSleep() {
        this.dispatcher().dispatch(Command.StateCommand("fishing_sleep"))
        // The state is dispatched before the animation plays, so the next update already takes the
        // sleep branch. The animation is played directly, not queued.
        this.playAnimation("fishing/winter/sleep/start")
    }

    private fun queueFinishSequence() {
        // Queue order matters: the finish animation re-shows the bucket through onFinishAction
        // before grandpa walks to point 2, resets, exits and idles.
        this.addAction(this.ActionAnimation("fishing/winter/finish"))
        this.addAction(WalkAction(2))
        this.addAction(ResetAction())
        this.addAction(this.createExitAction())
        this.addAction(IdleAction())
    }

    private fun playSleepFinish() {
        this.dispatcher().removeState("fishing_sleep")
        this.playAnimation("fishing/winter/sleep/finish")
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        // These four next animations start with a zero transition, so they do not blend from the
        // current one. Every other pair uses the base duration.
        return if (listOf("fishing/winter/start", "fishing/winter/success", "fishing/winter/fail", "fishing/winter/fail_cola").contains(next)) {
            0f
        } else {
            super.getTransitionDuration(cur, next)
        }
    }

    companion object {}

    inner class FailAnimation(private val animationName: String) :
        NamedAnimation(animationName) {
        /**
         * Every fail, plain or cola, reports the same name "fishingFail".
         */
        private val label = "fishingFail"

        override fun getName(): String {
            return this.label
        }

        override fun start() {
            super.start()
            // The cola variant always shows "cola"; otherwise a random garbage name is drawn, and
            // an empty name collection makes random throw NoSuchElementException.
            val failType =
                if (this.animationName == "fishing/winter/fail_cola") "cola"
                else FishingScene.garbageNames().random(Random)
            this@WinterFishingScene.skeleton().setAttachment("garbage", failType)
            val entry = this.trackEntry()
            // Without a track entry no listener is attached, so this fail plays none of its event
            // sounds.
            if (entry != null) {
                entry.setListener { _, type, _, event ->
                    this@WinterFishingScene.handleFailEvent(failType, type, event)
                }
            }
        }
    }

    inner class ActionAnimation(private val animationName: String) : Action() {
        private val label = "action($animationName)"
        override fun getName(): String {
            return this.label
        }

        override fun start() {
            // Track 0 is set without looping; a null entry from setAnimation throws
            // IllegalStateException. Other animation names only play, with no side effects.
            val trackEntry = checkNotNull(this@WinterFishingScene.spineAnimator().setAnimation(0, this.animationName, false))

            if (this.animationName == "fishing/winter/start") {
                this@WinterFishingScene.popupHelper().removeItem("bucket")
            } else if (this.animationName == "fishing/winter/success") {
                // Each catch draws a new fish. The first name in the list also gets the glare
                // attachment below.
                this@WinterFishingScene.fishType = FishingScene.fishNames().random(Random)

                val fishTwitchSound =
                    this@WinterFishingScene.landscape().soundManager().createSound("village/fish_twitch_loop.ogg")
                fishTwitchSound.preload()

                // The listener captures this catch's own twitch clip, so overlapping catches do
                // not share one clip.
                trackEntry.setListener { _, type, _, event ->
                    handleSoundEvent(fishTwitchSound, type, event)
                    // The clip is this catch's own: released when the animation ends.
                    if (type == 2) fishTwitchSound.dispose()
                }

                val skeleton = this@WinterFishingScene.skeleton()
                skeleton.setAttachment("fish", this@WinterFishingScene.fishType)
                if (this@WinterFishingScene.fishType == FishingScene.fishNames().first()) {
                    skeleton.setAttachment("fx_0003_glare_3", "fx_0003_glare_1")
                }
            }
        }

        private fun onFinishAction() {
            // Passed to tickTrackThen, so it runs once track 0 is done. Only the finish animation
            // acts here, by showing the bucket again.
            if (this.animationName == "fishing/winter/finish") {
                this@WinterFishingScene.popupHelper().showItem(2, 2, "bucket", null, 0f, 1f, Offset(0f, -40f))
            }
        }

        override fun update(dt: Float) {
            if (this.animationName == "fishing/winter/success" && this@WinterFishingScene.fishType == "gold_fish") {
                // The gold fish is lit by the scene and casts a pulsing golden glow
                val catMoveTime = 185f / 30f
                val trackEntry = checkNotNull(this@WinterFishingScene.animationState().tracks()[0])
                val eIn = Easing.oscillate(this@WinterFishingScene.elapsedTime(), 60f, 0.5f)
                // The copy keeps the fish and glare tints apart from the skeleton's own requested
                // transform, which is changed in place below.
                val color = ColorTransform.copy(this@WinterFishingScene.skeleton().requestColorTransform())

                this@WinterFishingScene.landscapeView().lightModel().applyLight(color, this.actor().getDistanceMeters(), "light")
                val colorLight = ColorTransform.tint(color, Color(1f, 1f, 1f, eIn))

                val trackTime = trackEntry.trackTime
                if (trackTime < catMoveTime) {
                    val colorFull = ColorTransform.tint(colorLight, Color(1f, 1f, 1f, 0.75f))
                    this@WinterFishingScene.skeleton().setSlotColorTransform("fish", colorLight, true)
                    this@WinterFishingScene.skeleton().setSlotColorTransform("fx_0003_glare_3", colorFull, true)
                }

                // Ramps across 64/30 ≈ 2.13 s to 213/30 = 7.1 s of track time and scales the gold
                // strength.
                val k = Interpolation.ramp(64f / 30f, 213f / 30f, trackTime)
                val requestColorTransform = this@WinterFishingScene.skeleton().requestColorTransform()
                val goldColor = Color(1f, 0.9f, 0.3f, eIn * k * 0.5f)

                this@WinterFishingScene.landscapeView().lightModel().applyLight(requestColorTransform, this.actor().getDistanceMeters(), "ground")
                // Each colour channel gains its gold component times alpha. For example, with eIn
                // = 1 and k = 1 the alpha is 0.5, which adds 0.5 to red, 0.45 to green and 0.15 to
                // blue.
                requestColorTransform[0] += goldColor.components()[0] * goldColor.components()[3]
                requestColorTransform[1] += goldColor.components()[1] * goldColor.components()[3]
                requestColorTransform[2] += goldColor.components()[2] * goldColor.components()[3]
                this@WinterFishingScene.skeleton().applyColorTransform()
            }

            // Runs on every frame for every action, gold fish or not, so the finish check is never
            // skipped.
            tickTrackThen(0, dt, this::onFinishAction)
        }
    }

    inner class SleepAnimation : NamedAnimation("fishing/winter/sleep/default") {
        private val animationName = "fishing/winter/sleep/default"

        override fun getName(): String {
            return this.animationName
        }


        override fun start() {
            // The snore file plays each time a sleep action starts, including each repeat while
            // grandpa stays asleep.
            this@WinterFishingScene.soundPlayer().playFile("snore.ogg")
            super.start()
        }

    }

    private fun handleSoundEvent(fishTwitchSound: SoundClip, type: Int, event: String) {
        // Only events of type 5 are handled. Unknown event names fall through silently; the bucket
        // clip plays at volume 4 and the others at 2.
        if (type == 5) {
            when (event) {
                "bucket" -> this@WinterFishingScene.soundPlayer().play(this@WinterFishingScene.soundFishBucket, volume = 4f)
                "snd" -> this@WinterFishingScene.soundPlayer().play(fishTwitchSound, volume = 2f)
                "water_catch" -> this@WinterFishingScene.soundPlayer().play(this@WinterFishingScene.soundFloat, volume = 2f)
            }
        }
    }

    private fun handleFailEvent(failType: String, type: Int, event: String) {
        if (type == 5) {
            when (event) {
                "throw" -> this@WinterFishingScene.soundPlayer().play(this@WinterFishingScene.soundEeh, volume = 1f)
                "drinking_cola" -> this@WinterFishingScene.soundPlayer().play(this@WinterFishingScene.soundDrinkingCola, volume = 2f)
                "water_catch" -> this@WinterFishingScene.soundPlayer().play(this@WinterFishingScene.soundFloat, volume = 2f)
            }
        }

        // The can sound is independent of the type 5 branch and plays for only the "banka" and
        // "cola" garbage when an entry event of type 2 arrives.
        if (type == 2 && (failType == "banka" || failType == "cola")) {
            this@WinterFishingScene.soundPlayer().play(this@WinterFishingScene.soundCan, volume = 1f)
        }
    }
}
