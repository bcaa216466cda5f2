package village.tractor

import character.Character
import stage.Arena
import stage.EventDispatcher
import village.motion.WalkToScript
import village.script.ActorScript
import village.script.TripScript
import village2.VillageArena

class Tractor(arena: Arena) : Character(arena, "tractor") {
    override fun createRoutine() = object : TripScript(60000f, "drive") {
        // Each pass is a ride along the road, which the others beware of.
        override fun createPass() = super.createPass().let { TractorScript().apply { add(it) } }
    }

    fun startTrips() = startRoutine()
}

/** A ride along the road: the full ride crosses the whole village, otherwise half of it. */
class TractorScript : ActorScript(), EventDispatcher.Source {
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

    override fun displayObject() = getActor() as Tractor

    // The village's activities hear the ride start and the tractor gone (the skiing grandpa slows meanwhile).
    override fun doStart() {
        send("beware_road")
        super.doStart()
    }

    override fun doFinish() = send("disappear")

    private fun send(type: String) = (getActor().arena as VillageArena).villageState.getActivityTracker()
        .dispatch(EventDispatcher.Event(type, this, 0))
}
