package village.moroz

import character.Character
import stage.Arena
import stage.StageActor
import village.script.ActorScript
import village.script.TripScript

class Moroz(arena: Arena) : Character(arena, "moroz") {
    override fun createRoutine() = TripScript(240000f, "troika_ride")

    fun startTrips() = startRoutine()
}

class Santa(arena: Arena) : Character(arena, "santa") {
    override fun createRoutine() = TripScript(240000f, "sleigh_fly")

    fun startTrips() = startRoutine()
}

/** Ded Moroz rides his troika through the village; forced, he comes out of season too. */
class MorozRideThrough : ActorScript() {
    private var forced = false

    init {
        setMode("troika_ride", "troika_wave", "troika_ride")
    }

    fun setForced(b: Boolean) {
        forced = b
    }
}

class SantaFlyThrough : ActorScript() {
    private var forced = false

    init {
        setMode("sleigh_fly", "sleigh_wave", "sleigh_fly")
    }

    fun setForced(b: Boolean) {
        forced = b
    }
}

/** A gift under the tree, for the person whose slot it stands in. */
class Gift(arena: Arena) : StageActor(arena, "gift") {
    enum class State { WAITING_FOR_UNWRAP, UNWRAPPED }

    private var state = State.WAITING_FOR_UNWRAP
    private var slot = -1

    fun setState(s: State) {
        state = s
    }

    fun getState() = state

    fun setSlot(i: Int) {
        slot = i
    }

    fun getSlot() = slot
}

/** The gifts part; slot 0 is grandpa's, slot 1 grandma's. */
class Gifts : stage.ArenaPart() {
    private val gifts = ArrayList<Gift>()

    fun clear() {
        for (g in gifts) g.dispose()
        gifts.clear()
    }

    /** The actor's slot if no gift stands there yet, else -1. */
    fun findFreeSlot(actor: StageActor): Int {
        val slot = OWNERS.indexOf(actor.name)
        return if (slot < 0 || gifts.any { it.getSlot() == slot }) -1 else slot
    }

    fun add(gift: Gift) {
        gifts.add(gift)
        getArena().getContent().addChild(gift)
    }

    fun findGiftFor(name: String): Gift? =
        gifts.firstOrNull { it.getSlot() == OWNERS.indexOf(name) && it.getState() == Gift.State.WAITING_FOR_UNWRAP }

    companion object {
        private val OWNERS = listOf("grandpa", "grandma")
    }
}
