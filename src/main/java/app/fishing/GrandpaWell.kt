/*
 * Runs grandpa fetching water from the well. He walks to the well node, or is placed there when
 * resuming, plays the take-water action in step with the well's own skeleton, then walks off and
 * goes home through a custom door animation. onStart queues the whole action sequence and
 * subscribes onStepStart to the character's step signal, which onExit removes again; each step
 * plays a bucket sound. getWalkAnimation, getMixDuration and getExitTransition adjust the clips
 * used around this sequence.
 */
package app.fishing

import action.Action
import geom.Offset
import movement.ResetAction
import movement.WalkAction
import naming.NameSequence
import rnd.RandomUtil as RandomPicker
import actor.LandscapeActor
import stage.IdleAction

class GrandpaWell : BaseScene("grandpa_well") {
    companion object {
        private val bucketSoundNames: Array<String> = NameSequence.build("well_bucket_", 2, 1)
    }

    private val bucketsFilled = true

    private fun getWellCharacter(): LandscapeActor = this.getVillageArena().getWell().getSkeletonActor()

    private fun onStepStart(frame: Int) {
        // Frames 0 and 1 both map to index 0 and frame 2 maps to index 1; the index has to stay
        // inside bucketSoundNames.
        val i = (if (frame == 0) 0 else (frame - 1))
        this.getSoundPlayer().play(bucketSoundNames[i] + ".ogg", volume = 0.1f)
    }

    override fun getWalkAnimation(angle: Float, straight: Boolean): String {
        // Custom walks apply only while the base animation is "walk". With straight set, angle below 20
        // picks the straight bucket walk, and angle of 20 or more picks diagonal_walk_45. Exit point 1
        // means empty buckets. Without straight, diagonal_walk_from_45 is used.
        return if (getSkeletonAnimator().getBaseAnimationName() == "walk") {
            if (straight) {
                if (angle < 20f) {
                    if (getExitPoint() == 1) {
                        "well/walk_empty_bucket"
                    } else "well/walk_full_bucket"
                } else "well/diagonal_walk_45"
            } else "well/diagonal_walk_from_45"
        } else super.getWalkAnimation(angle, straight)
    }

    override fun onExit() {
        this.getCharacter().getStepSignal().remove(::onStepStart)
    }

    override fun onStart() {
        this.setSpeed(0f)

        // Resuming at point 1 skips the walk and places grandpa at node 33 directly. A fresh start
        // sets exit point 1, which makes straight walks use the empty-bucket clip, and walks
        // precisely to node 33 without turning around.
        if (this.startedAt(1)) {
            this.setStartPoint(1)
            this.placeAt(33)
        } else {
            this.setExitPoint(1)

            val walkAction = WalkAction(33)
            walkAction.setPrecise(true)
            walkAction.setTurnAround(false)
            this.addAction(walkAction)
        }

        this.addAction(WellTakeWater())

        this.addAction(WalkAction(2))

        this.addAction(ResetAction())

        // Skips the walk to the door and enters with the well-specific clip, which getMixDuration
        // blends in over 0.25.
        val homeAnim = Grandpa.GoHomeAction(getGrandpa()).apply {
            setWalkToDoor(false)
            setEnterAnimation(Pair("well/home_in_45", "open_home_in_well"))
        }
        this.addAction(homeAnim)

        this.addAction(IdleAction())

        this.getCharacter().getStepSignal().add(::onStepStart)
    }

    override fun getMixDuration(cur: String, next: String): Float {
        // Clips ending in home_out, such as well/home_out from getExitTransition, start with no
        // blend.
        if (next.endsWith("home_out")) {
            return 0f
        }
        return if (next.endsWith("home_in_45")) 0.25f else super.getMixDuration(cur, next)
    }

    override fun getExitTransition(stage: Int): Pair<String, String> {
        // The start point is set before require, so it is already 1 when any stage other than 1
        // makes require throw IllegalArgumentException.
        this.setStartPoint(1)
        require(stage == 1)
        return Pair("well/home_out", "open_home_out")
    }

    inner class WellTakeWater : Action() {
        private val actionName = "takeWater"

        override fun getStateName(): String = actionName

        override fun startTakeWater() {
            // checkNotNull throws IllegalStateException when the controller returns no track
            // entry.
            val trackEntry = checkNotNull(this@GrandpaWell.getAnimationController().playAnimation(0, "well/take_water2", false))

            trackEntry.setListener { _, type, _, eventName ->
                if (type == 5) {
                    when (eventName) {
                        "pour_water" -> this@GrandpaWell.getSoundPlayer().play("well_fill.ogg", volume = 0.5f)
                        "put_buckets" -> {
                            val soundName = RandomPicker.pick(bucketSoundNames)
                            this@GrandpaWell.getSoundPlayer().play("$soundName.ogg", volume = 0.2f)
                        }
                        "rotate_well_handle" -> this@GrandpaWell.getSoundPlayer().play("well_rotate.ogg")
                    }
                }
            }

            // The well's animation starts together with grandpa's, and updateTakeWater keeps the
            // two in step.
            getWellCharacter().getSpineObject().setAnimation(0, "animation2", false, false)

            val velocity = this@GrandpaWell.getMotion().getVelocity()
            val offset = Offset(0f)
            // Velocity components 0 and 2 take the coordinates of Offset(0f), while component 1
            // keeps its value.
            velocity.getComponents()[0] = offset.getCoords()[0]
            velocity.getComponents()[2] = offset.getCoords()[1]
        }

        override fun updateTakeWater(dt: Float) {
            val trackEntry = this@GrandpaWell.getSkeletonAnimator().getTrackEntries()[0]
            val wellTrackEntry = getWellCharacter().getSpineObject().state.getCurrent(0)

            if (trackEntry != null && wellTrackEntry != null) {
                // Copies grandpa's track time to the well every update; grandpa at 1.2 s puts the
                // well at 1.2 s.
                wellTrackEntry.trackTime = trackEntry.trackTime
            }

            // The action ends when track 0 is empty or its clip has completed.
            if (trackEntry == null || trackEntry.isComplete) {
                finish()
            }
        }
    }
}
