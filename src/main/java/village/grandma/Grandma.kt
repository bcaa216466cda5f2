package village.grandma

import app.fishing.BaseScene
import app.fishing.GrandmaKnit
import character.Character
import pet.ActivityCommand
import interaction.KnitInteraction
import stage.AnimationScript
import stage.StateSignal
import stage.WaitFor
import village2.BenchmarkNames
import stage.Arena
import village2.VillageArena
import stage.StageScript
import village.moroz.Gift
import village.script.RoutineScript
import village.script.ScenePart
import village.script.SceneScript

/** The grandma. Her housework walks the yard and the house between chores. */
class Grandma(arena: Arena) : Character(arena, "grandma") {

    override fun createRoutine() = RoutineScript(100f, 900f, "idle", "sweep", "water_flowers")

    fun startHousework() = startRoutine()

    fun playScene(scene: StageScript) = startScene(scene)

    fun runPersonScript(scene: StageScript) = startScene(scene)

    /** Grandma knits on her bench seat (GrandmaKnit) and calls the cat to the clew; the village sees her on the bench meanwhile. */
    fun startClew(flags: UInt) = startScene(SceneScript(null).apply {
        setFlags(flags)
        setActivity(BenchmarkNames.benchmarkName(BenchmarkNames.GRANDMA))
        add(ActivityCommand(GrandmaKnit.GrandmaKnitFactory()))
    })

    /** Her walk ends where she stands. */
    fun stopMoving() = resetState()

    fun startMilking() = startScene(MilkingScript())
}

/** Grandma's own script: a queued scene of hers (BaseScene), named by its id; a plain one plays its steps in order. */
open class GrandmaScript(id: String = "grandma") : BaseScene(id) {
    /** A scene may keep the engine's base animation (walk) from playing over its own. */
    open fun shouldSkipBaseAnim(baseAnim: String) = false

    fun getGrandma() = getActor() as Grandma

    fun addAnimation(name: String) = enqueue(AnimationScript(name))

    fun addScript(script: StageScript) = enqueue(script)

    /** Grandma holds still while the cat plays its part at her place. */
    fun waitForInteraction(interaction: KnitInteraction) = enqueue(WaitFor(StateSignal { interaction.getState() != KnitInteraction.State.PLAY }))
}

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
