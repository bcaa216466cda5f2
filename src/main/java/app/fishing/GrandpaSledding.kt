/*
 * Runs grandpa's winter sledding scene: he enters from the left or right screen edge and walks in.
 * Once the sled pig skeleton has loaded, the sled is attached to his skeleton and the pig plays
 * its idle and wave clips. onStart restricts the road network, picks the entry side, and queues
 * the walk and a load wait whose callback, addSledAndAnimate, does the attaching. onQueueEmpty
 * then keeps grandpa idling, and onExit disposes the sled pig and removes the attached skeleton.
 */
package app.fishing

import action.WaitTaskAction
import geom.Offset
import kotlin.random.Random
import movement.WalkAction
import actor.LandscapeActor
import stage.IdleAction

class GrandpaSledding : BaseScene("grandpa_pig_sledding") {
    private val startFrames = arrayOf(24, 22)
    private val animationNames = arrayOf("sled/walk")

    override fun canRunInWinter(): Boolean {
        // Allowed only when it is not raining and the season id is exactly "winter".
        return !this.getWeather().isRaining() && this.getSeasonId() == "winter"
    }

    override fun onQueueEmpty() {
        // Refills the queue with an IdleAction each time it drains, so the scene always has an
        // action to run.
        this.addAction(IdleAction())
    }

    override fun getWalkAnimation(angle: Float, straight: Boolean): String {
        // Every walk uses the sled walk clip, whatever the angle or straightness.
        return animationNames[0]
    }

    override fun onExit() {
        this.getSledPig().dispose()
        this.getCharacter().removeSkeletonFromSlot("pig")
    }

    override fun onStart() {
        // Drops the listed road nodes before placing grandpa, so placeOnRoad works on the reduced
        // network.
        val network = this.getArena().getRoadNetwork().excluding(listOf(24, 5, 0, 23, 1, 21, 22))
        this.setRoadNetwork(network)
        this.placeOnRoad()
        // nextInt(2) yields only 0 or 1. Type 0 starts at global x 0, shifts 35 back, uses start
        // point 2 and walks +100 in x with frame 24. Type 1 mirrors this from the viewport's right
        // edge with frame 22 and start point 1.
        when (val startType = this.getRandom().nextInt(2)) {
            0 -> {
                val pos = Offset(0f, 0f)
                // Each pass snaps worldZ to the ground projection of the current world position
                // and sets screenX from the container-local x of the edge point.
                for (i in 0 until 5) {
                    val pt = Offset(this.getActor().worldX, this.getActor().worldZ)
                    val z = this.getGround().project(pt).getCoords()[1]
                    this.getActor().worldZ = z
                    this.getActor().screenX = this.getContainer().globalToLocal(pos).getCoords()[0]
                }
                this.getActor().worldX = this.getActor().worldX - 35f
                this.setStartPoint(2)
                this.addAction(WalkAction(this.startFrames.first(), Offset(100, 0), true))
            }
            1 -> {
                val pos = Offset(this.getLandscapeView().getViewport().rect.getRight(), 0f)
                for (i in 0 until 5) {
                    val pt = Offset(this.getActor().worldX, this.getActor().worldZ)
                    val z = this.getGround().project(pt).getCoords()[1]
                    this.getActor().worldZ = z
                    this.getActor().screenX = this.getContainer().globalToLocal(pos).getCoords()[0]
                }
                this.getActor().worldX = this.getActor().worldX + 35f
                this.setStartPoint(1)
                this.addAction(WalkAction(this.startFrames.last(), Offset(-100, 0), true))
            }
            else -> throw Exception("Unknown start type: $startType")
        }
        // The wait lasts until the sled pig has loaded; addSledAndAnimate then runs with the
        // loaded actor.
        this.addAction(WaitTaskAction(this.getSledPig().loadThen { this.addSledAndAnimate(it) }))
    }

    private fun addSledAndAnimate(sledPig: LandscapeActor) {
        // The load can finish after the arena has been disposed, and in that case nothing is
        // attached.
        if (this.getArena().disposed) return
        this.getArena().getContent().addChild(this.getSledPig())
        val spineObject = this.getSledPig().getSpineObject()
        spineObject.setPlaying(true)
        // Queues idle three times on track 0, then wave, then idle; only the final call passes
        // true as the third argument.
        for (i in 0 until 3) {
            spineObject.setAnimation(0, "sled/idle", false, i > 0)
        }
        spineObject.setAnimation(0, "sled/wave", false, true)
        spineObject.setAnimation(0, "sled/idle", true, true)
        // The sign is chosen with equal odds; for example, nextFloat 0.3 gives 1 and 0.7 gives -1.
        val scaleY = if (Random.nextFloat() < 0.5f) 1.0f else -1.0f
        this.getCharacter().addSkeletonToSlot("sled", "sled", 1f, scaleY, 0f, 0f, 0f, -5f, 0f, 0f, false, "pig")
        this.getSpine().setSlotAlpha("wite", 1f)
        this.getSpine().setUseCulling(false)
    }

    companion object
}
