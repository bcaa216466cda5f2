package village.interaction

import app.fishing.Grandpa
import app.fishing.Sausage
import character.Character
import stage.StageActor
import village.cat.Cat
import village.grandma.Grandma
import village.ground.VillageGround
import village.grandpadog.Dog
import village.script.ScenePart
import village.script.PersonPartScript
import actions.Action
import interactions.InteractionGrandmaCatPlay
import interactions.InteractionGrandpaDogPlay
import landscape.Landscape
import script.Route

/**
 * A scene two actors play together at one meeting point; each plays its part there, the first
 * actor on the left of the point and the second on the right.
 */
abstract class Interaction(private val key: String, protected val first: Character, protected val second: Character) {
    private var x = MEETING_X

    fun getKey() = key

    /** The actor the scene waits for. */
    fun getSecondActor() = second

    fun getX() = x

    /** The meeting point is where the first actor stands, kept inside the yard. */
    open fun prepare() {
        x = first.worldX.coerceIn(MIN_X, MAX_X)
    }

    /** The way the first actor faces to see the second. */
    fun getDirection() = 1

    open inner class Part(private val offset: Float, vararg animations: String) : ScenePart(*animations) {
        override fun getX(): Float = x + offset

        override fun onPlayed(actor: StageActor) {
            actor.direction = if (offset < 0) 1 else 2
        }
    }

    /** The spot the second actor plays its part on: the meeting point stands above the road. */
    fun getSpot() = Landscape.Spot.ABOVE_ROAD

    /** The first actor's part, if the scene gives him one to join it by. */
    protected open fun getFirstPart(): Part? = null

    /** The first actor's way into the scene: to the meeting point, where he plays his part. */
    inner class JoinFactory : stage.WalkTarget() {
        override fun getTargetX() = x

        override fun createScript() = getFirstPart()?.let { PersonPartScript(it) }
    }

    companion object {
        const val MEETING_X = 600f
        const val MIN_X = 200f
        const val MAX_X = 1500f
    }
}

/** Grandpa gives the dog something; the dog comes from the side grandpa faces. */
abstract class DogInteraction(grandpa: Grandpa, dog: Dog) : Interaction("dog_eats_sausage", grandpa, dog), InteractionGrandpaDogPlay {
    protected abstract val grandpaAnimations: Array<String>
    protected abstract val dogAnimations: Array<String>

    fun getLayer() = VillageGround.Layer.ABOVE_ROAD

    inner class GrandpaPart : Part(-40f, *grandpaAnimations) {
        override fun onStart(actor: StageActor) = onGiving()
    }

    /** Grandpa sets off with what he gives the dog. */
    protected open fun onGiving() {}

    inner class DogPart : Part(40f, *dogAnimations) {
        override fun onPlayed(actor: StageActor) {
            super.onPlayed(actor)
            onEaten()
        }
    }

    /** The dog has had what grandpa gave it. */
    protected open fun onEaten() {}

    override fun dogRoute() = PartRoute(getX() + 40f, DogPart())

    override fun getFirstPart() = GrandpaPart()
}

class SausageInteraction(grandpa: Grandpa, dog: Dog) : DogInteraction(grandpa, dog) {
    override val grandpaAnimations = arrayOf("sausage_take", "sausage_give")
    override val dogAnimations = arrayOf("sausage_wait", "sausage_eat")
    private var sausage: Sausage? = null

    /** As grandpa sets off, the sausage is put out at the meeting point, where he takes it and gives it to the dog. */
    override fun onGiving() {
        sausage = Sausage(first.arena).apply {
            worldX = getX()
            whenLoaded { attachToScene() }
        }
    }

    /** Eaten, it is gone. */
    override fun onEaten() {
        sausage?.dispose()
        sausage = null
    }
}

class SugarInteraction(grandpa: Grandpa, dog: Dog) : DogInteraction(grandpa, dog) {
    override val grandpaAnimations = arrayOf("sugar_take", "sugar_give")
    override val dogAnimations = arrayOf("sugar_wait", "sugar_eat")
}

/** Grandpa throws the stick and the dog brings it back, once a round. */
class StickInteraction(grandpa: Grandpa, dog: Dog) : Interaction("play_dog_stick", grandpa, dog), InteractionGrandpaDogPlay {
    private var rounds = 3
    var isStarted = false
        private set

    fun setRounds(n: Int) {
        rounds = n
    }

    fun start() {
        isStarted = true
    }

    inner class GrandpaPart : Part(-40f, *Array(rounds) { "stick_throw" })

    inner class DogPart : Part(40f, *Array(rounds * 2) { if (it % 2 == 0) "stick_run" else "stick_bring" })

    override fun dogRoute() = PartRoute(getX() + 40f, DogPart())

    override fun getFirstPart() = GrandpaPart()
}

class PattyCakeInteraction(grandpa: Grandpa, grandma: Grandma) : Interaction("patty_cake", grandpa, grandma) {
    inner class GrandpaPart : Part(-30f, "patty_cake", "patty_cake_laugh")

    inner class GrandmaPart : Part(30f, "patty_cake", "patty_cake_laugh")
}

class PhotoInteraction(grandpa: Grandpa, grandma: Grandma) : Interaction("photo", grandpa, grandma) {
    inner class GrandpaPart : Part(-120f, "photo_camera_set", "photo_shoot")

    inner class GrandmaPart : Part(120f, "photo_pose", "photo_smile")
}

class SnowballInteraction(grandpa: Grandpa, grandma: Grandma) : Interaction("snowball", grandpa, grandma) {
    inner class GrandpaPart : Part(-200f, "snowball_make", "snowball_throw", "snowball_hit")

    inner class GrandmaPart : Part(200f, "snowball_make", "snowball_throw", "snowball_dodge")
}

/** Played at the swing bar of the playground. */
class SwingInteraction(grandpa: Grandpa, grandma: Grandma) : Interaction("swings", grandpa, grandma) {
    inner class GrandpaPart : Part(-50f, "swing_push", "swing_push")

    inner class GrandmaPart : Part(0f, "swing_sit", "swing_ride", "swing_get_off")
}

/** Grandma plays with the cat at the tree. */
class CatPlayInteraction(grandma: Grandma, cat: Cat) : Interaction("cat_play_grandma", grandma, cat), InteractionGrandmaCatPlay {
    inner class GrandmaPart : Part(-40f, "cat_play_tease", "cat_play_laugh")

    inner class CatPart : Part(40f, "cat_play_jump", "cat_play_catch")

    override fun playScript() = PersonPartScript(CatPart())
}

/** The way the dog takes to its part of grandpa's game: there it plays the part. */
class PartRoute(x: Float, private val part: ScenePart) : Route(x, Landscape.Spot.ABOVE_ROAD) {
    override fun createAction(): Action = PartAction(part)
}

/** Plays a scene part as the last step of a walk. */
class PartAction(private val part: ScenePart) : Action() {
    override fun execute() {
        PersonPartScript(part).start(getActor()) { finish() }
    }
}
