package village.grandma

import character.Character
import stage.Arena
import village2.VillageArena
import stage.StageScript
import village.moroz.Gift
import village.script.ActorScript
import village.script.RoutineScript
import village.script.ScenePart
import village.script.SceneScript

/** The grandma. Her housework walks the yard and the house between chores. */
class Grandma(arena: Arena) : Character(arena, "grandma") {

    override fun createRoutine() = RoutineScript(100f, 900f, "idle", "sweep", "water_flowers")

    fun startHousework() = startRoutine()

    fun playScene(scene: StageScript) = startScene(scene)

    fun runPersonScript(scene: StageScript) = startScene(scene)

    /** Grandma knits on her bench while the cat plays with the clew. */
    fun startClew(flags: UInt) = startScene(SceneScript(560f, "bench_sit", "knit", "clew_drop", "knit").apply {
        setFlags(flags)
        setActivity("grandma_bench")
    })

    fun startMilking() = startScene(MilkingScript())
}

/** Grandma's own script: its steps in order. */
class GrandmaScript : ActorScript()

class GrandmaTestScript : SceneScript(null, "idle", "walk", "talk")

class GrandmaYogaScript : SceneScript(750f, "yoga_mat", "yoga_pose", "yoga_breathe")

/** Grandma sits for grandpa's portrait. */
class MonaScript : SceneScript(640f, "mona_sit", "mona_smile")

class GrandmaGiftScript {
    class Unwrap(grandma: Grandma, private val gift: Gift) : ScenePart("gift_unwrap", "gift_joy") {
        override fun getX(): Float = gift.worldX + 60f

        override fun onPlayed(actor: stage.StageActor) {
            gift.setState(Gift.State.UNWRAPPED)
            gift.playAnimation("open")
        }
    }
}

/** Grandma milks the cow and carries the milk to the cat's bowl by the bench: the bowl is full then. */
class MilkingScript : SceneScript(1300f, "milk_stool", "milk", "milk_carry") {
    override fun doFinish() {
        super.doFinish()
        val state = (getActor().arena as VillageArena).villageState
        state.getMilkBowl().fill()
        state.getActivityTracker().setActive("milk_bowl", true)
    }
}
