/*
 * Sends a skiing skeleton actor across a winter landscape, in a road or backyard slot, while
 * varying its Spine ski animation. Start sets up inertial motion, music and event subscriptions,
 * places the skier and picks an animation. Each cycle schedules the next run and places the skier
 * again. Spine track time drives both the forward speed multiplier and the sideways offset. A
 * "beware_road" event forces a slower walk until a "disappear" event from the tractor clears it.
 */
package app.fishing

import action.Action
import geom.Offset
import motion.Steering
import probability.Chance
import random.RandomRoll
import rs.core.p
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import commands.Wait
import stage.EventDispatcher
import stage.IdleAction
import stage.WorldSlot
import stage.WorldSlot as Locations
import util.Direction as Units

class GrandpaSkiScene : BaseScene("grandpa_ski"), EventDispatcher.EventListener<EventDispatcher.Event> {

    companion object {
        /**
         * Yields half the animation's push speed only while track time is inside a push window,
         * otherwise 0; any other name gives NaN. Example: push2 at 0.2 s lies in 0.133..0.433, so
         * 0.5 * 12 = 6.
         */
        private fun speedMultiplier(scene: GrandpaSkiScene, name: String, frame: Float): Float {
            val trackTime = scene.spineObject().state.getCurrent(0)?.trackTime
                ?: error("Required value was null.")
            // Frame ranges of the animations at 30 fps, compared against the track time in seconds
            val speedMul = when (name) {
                "ski/push2" -> if (trackTime in (4 / 30f)..(13 / 30f) || trackTime in (48 / 30f)..(60 / 30f)) 12f else 0f
                "ski/walk2" -> if (trackTime in (4 / 30f)..(14 / 30f) || trackTime in (33 / 30f)..(44 / 30f)) 8f else 0f
                "ski/walk" -> if (trackTime in (10 / 30f)..(21 / 30f) || trackTime in (32 / 30f)..(46 / 30f)) {
                    // Beware halves the walk push from 2 to 1 after the 0.5 factor.
                    if (scene.beware) 2f else 4f
                } else 0f
                else -> Float.NaN
            }
            return 0.5f * speedMul
        }

        private fun handleSoundEvent(scene: GrandpaSkiScene, animation: String, state: SpineAnimationState, code: Int, entry: SpineTrackEntry, eventName: String) {
            scene.playSound(code, animation, eventName)
        }

        private fun handleAnimationEvent(scene: GrandpaSkiScene, animation: String, state: SpineAnimationState, code: Int, entry: SpineTrackEntry, eventName: String) {
            scene.playSound(code, animation, eventName)
            // Only the listener on the final queued loop reaches here, so code 3 starts a fresh
            // animation sequence.
            if (code == 3) scene.chooseAnimation()
        }
    }

    /**
     * Counts cycles for the countLimit check in onCycle.
     */
    private var tickCount = 0
    private val animations: Array<String> = arrayOf("ski/push2", "ski/walk2", "ski/walk")
    private var currentAnimation: String = "ski/push2"
    /**
     * "run_through" pins the animation to push2, drops the music and adds an IdleAction.
     */
    private var variant: String? = null
    private var countLimit: Int = 4
    /**
     * Set by "beware_road" and cleared only when the tractor disappears.
     */
    private var beware: Boolean = false

    /**
     * Shows the object while steering it each tick, and hides it once the skeleton goes offscreen.
     */
    class MoveSkiAction(private val targetX: Float) : Action() {

        override fun onStart() {
            script().displayObject().setVisible(true)
        }

        override fun describe(): String {
            return "moveSki(targetX=$targetX)"
        }

        override fun finish() {
            script().displayObject().setVisible(false)
            val vel = script().motion().velocity()
            // Zeroing all three components stops residual drift after the pass ends.
            vel.components()[0] = 0f
            vel.components()[1] = 0f
            vel.components()[2] = 0f
            super.finish()
        }

        override fun onTick(dt: Float) {
            // The facing axis is (±1, 0), and its perpendicular (-y, x) is (0, ±1), scaled by
            // lateralOffset and direction sign. Facing right gives (1, 0) and (0, 1).
            val axisX = Offset(Units.sign(script().displayObject().getDirection()) * 1f, 0f)
            val target = axisX.scale(script().skeletonActor().speed())
                .add(Offset(-axisX.components()[1], axisX.components()[0]).scale(script().lateralOffset() * Units.sign(script().direction())))
            script().motion().accelerate(target, script().motion().acceleration(), dt)
            if (script().skeletonActor().isOffscreen()) {
                finish()
            }
        }
    }

    /**
     * Faces away from the start side, takes the slot's z, sets x at that side's edge, then starts
     * the move.
     */
    private fun placeSki(side: Int, kind: Locations.Kind) {
        setDirection(Units.opposite(side))
        val location = landscape().locations().find(kind)
        skeletonActor().setLocation(kind)
        skeletonActor().setWorldZ(location.worldZ())
        displayObject().setWorldX(skeletonActor().sideX(side))
        runAction(MoveSkiAction(skeletonActor().sideX(Units.opposite(side))))
        updateSkiSpeed()
    }

    private fun updateSkiSpeed() {
        val keepClearSpeed = 0.5f
        // Base is sign * 0.25, so push2 gives ±3, walk ±1 and walk2 ±2.
        val baseSpeed = Units.sign(direction()) * 0.5f * keepClearSpeed
        motion().velocity().components()[2] = 0f
        motion().velocity().components()[0] = baseSpeed * when (currentAnimation) {
            "ski/push2" -> 12f
            "ski/walk" -> 4f
            "ski/walk2" -> 8f
            else -> 0f
        }
    }

    private fun playSound(code: Int, animation: String, eventName: String) {
        // Only code 5 with the "snd" event plays a sound; an unlisted animation throws.
        if (code == 5 && eventName == "snd") {
            soundPlayer().let {
                it.play(when (animation) {
                    "ski/push2", "ski/walk2" -> "village/ski_long.ogg"
                    "ski/walk" -> "village/ski_short.ogg"
                    else -> throw IllegalStateException("Unexpected name")
                }, volume = 1f)
            }
        }
    }

    private fun randomLocation(): Locations.Kind {
        return Chance.weighted(0.5f to Locations.Kind.ROAD, 0.5f to Locations.Kind.BACKYARD)
    }

    private fun chooseAnimation() {
        currentAnimation = animations[random().nextInt(animations.size)]
        // Under "run_through" it returns before playAnimation, so no listeners are attached and no
        // further choice is triggered.
        if (variant == "run_through") {
            currentAnimation = "ski/push2"
            return
        }
        playAnimation(currentAnimation, random().nextIntBetween(2, 5))
    }

    override fun lateralOffset(): Float {
        // No current entry gives 0.
        val trackEntry = spineObject().state.getCurrent(0) ?: return 0f
        val anim = trackEntry.animationName
        val t = trackEntry.trackTime
        // For walk the offset is -1.01 in the first step window, 0.99 in the second and -0.01
        // otherwise.
        return when (anim) {
            "ski/walk" -> when (t) {
                in (10 / 30f)..(21 / 30f) -> -1.01f
                in (32 / 30f)..(43 / 30f) -> 0.99f
                else -> -0.01f
            }
            else -> super.lateralOffset()
        }
    }

    private fun playAnimation(anim: String, repeats: Int) {
        currentAnimation = anim
        // Queues repeats - 1 loops with sound-only listeners, then one last loop whose listener
        // can choose anew. With repeats = 3 there are three plays; the fourth argument is false
        // only on the first.
        for (i in 0 until repeats - 1) {
            animator().play(0, anim, false, i > 0)
                ?.setListener { state: SpineAnimationState, code: Int, entry: SpineTrackEntry, name: String ->
                    handleSoundEvent(this@GrandpaSkiScene, anim, state, code, entry, name)
                } ?: error("Required value was null.")
        }
        animator().play(0, anim, false, true)
            ?.setListener { state: SpineAnimationState, code: Int, entry: SpineTrackEntry, name: String ->
                handleAnimationEvent(this@GrandpaSkiScene, anim, state, code, entry, name)
            } ?: error("Required value was null.")
    }

    override fun canRun(): Boolean {
        // Runs only in winter when the environment is not restricted.
        return !environment().isRestricted() && season() == "winter"
    }

    override fun onCycle() {
        setRepeatDelay(Chance.between(5000L, 15000L))
        // Side 2 when the object is at positive x, otherwise 1.
        val side = if (displayObject().getWorldX() > 0f) 2 else 1
        val kind = randomLocation()
        placeSki(side, kind)

        tickCount++
        if (tickCount >= countLimit && RandomRoll.nextFloat() < 0.5f) {
            runAction(Wait())
        }
    }

    override fun doFinish() {
        // Undoes doStart's slot assignment and subscriptions.
        skeletonActor().setLocation(WorldSlot.Kind.none())
        events().unsubscribe(this)
    }

    override fun doStart() {
        motion().setMode(Steering.Mode.INERTIA)
        motion().setInertia(0.5f)
        // Motion starts inactive in inertia mode.
        motion().setActive(false)

        // The provider passes this scene, so beware and the current track time feed
        // speedMultiplier.
        skeletonActor().setSpeedProvider { name: String, frame: Float -> speedMultiplier(this, name, frame) }

        val music = if (variant == "run_through") null else "sport2"
        musicPlayer().setMusic(music)

        prepare()

        if (variant == "run_through") {
            placeSki(1, Locations.Kind.ROAD)
            runAction(IdleAction())
        } else {
            placeSki(Units.random(), randomLocation())
        }

        // Subscriptions are made after placement and removed in doFinish.
        events().subscribe("beware_road", this)
        events().subscribe("disappear", this)

        chooseAnimation()
    }

    fun setVariant(variant: String?) {
        this.variant = variant
    }

    override fun onEvent(event: EventDispatcher.Event) {
        if (isDebug()) p("===${displayObject().getName()}.onEvent(${event.type()})")
        when (event.type()) {
            "beware_road" -> {
                beware = true
                // Detaches the listener on track entry 0 so it no longer reacts before four walk
                // loops are queued.
                skeletonActor().trackEntries()[0]?.removeListener()
                playAnimation("ski/walk", 4)
            }

            "disappear" -> (event.source() ?: error("Required value was null.")).let {
                // Only the tractor's disappearance clears beware; a null source throws.
                if (it.displayObject().getName() == "tractor") {
                    beware = false
                }
            }
        }
    }
}
