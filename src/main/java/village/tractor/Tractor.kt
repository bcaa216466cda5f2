package village.tractor

import character.Character
import stage.Arena
import village.motion.WalkToScript
import village.script.ActorScript
import village.script.TripScript

class Tractor(arena: Arena) : Character(arena, "tractor") {
    override fun createRoutine() = TripScript(60000f, "drive")

    fun startTrips() = startRoutine()
}

/** A ride along the road: the full ride crosses the whole village, otherwise half of it. */
class TractorScript : ActorScript() {
    private var fullRide = false

    fun setFullRide(b: Boolean) {
        fullRide = b
    }

    /** Puts the tractor at the left end with its engine on; the ride is the own work. */
    fun prepareRide() {
        val tractor = getActor()
        tractor.worldX = -200f
        tractor.direction = 1
        setOwn(WalkToScript(if (fullRide) 1900f else 850f).apply { setFast(true) })
    }
}
