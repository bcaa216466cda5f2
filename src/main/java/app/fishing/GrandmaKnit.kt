/*
 * Runs grandma's knitting session at the bench, switching between a knit interaction with the cat
 * and a plain knitting loop until she leaves. onStart installs the KnitInteraction. Each time the
 * animation queue drains, onQueueEmpty checks it: while it is unfinished and the cat is at the
 * shared place, the script waits on the interaction; otherwise one knitting loop is queued and
 * counted. Once the count passes the limit, finishKnitting queues the ending clips, a bench-leave
 * script and a hide.
 */
package app.fishing

import village.bench.BenchController
import pet.ActivityCommand as FactoryScript
import village.grandma.GrandmaScript
import interaction.KnitInteraction
import kotlin.random.Random
import movement.HideAction
import stage.StageScript as Script
import stage.WalkTarget as ScriptFactory
import village2.BenchLeaveFactory
import village2.BenchmarkNames as VillagerKind

class GrandmaKnit : GrandmaScript("grandma_knit") {
    /**
     * Decided once per instance: about half of the sessions end with the fatality clip instead of
     * the normal end clip.
     */
    private val useFatalityEnding = Random.nextFloat() < 0.5
    private var knitCount = 0
    private val maxKnits = 10
    private lateinit var knitInteraction: KnitInteraction

    override fun shouldSkipBaseAnim(baseAnim: String): Boolean {
        return false
    }

    override fun onStart() {
        this.getGrandma().stopMoving()
        this.setStartPoint(1)
        // A resumed start at point 1 skips the sit-down and knitting intro clips.
        if (!this.startedAt(1)) {
            this.addAnimation("bench/start")
            this.addAnimation("bench/knitting/start")
        }
        this.knitInteraction = KnitInteraction(this.getGrandma(), this.getKnitTarget())
        this.getGrandma().setInteraction(this.knitInteraction)
    }

    private fun getKnitTarget(): village.cat.Cat = this.getVillageArena().getCat()

    override fun onQueueEmpty() {
        if (this.knitInteraction.getState() != KnitInteraction.State.FINISH) {
            val place = this.knitInteraction.getTargetPlace()
            if (!this.getKnitTarget().hasPlace(place)) {
                this.getKnitTarget().addPlace(place)
            }

            // Throws IllegalStateException if grandma is not standing at the interaction's target
            // place.
            check(this.getGrandma().getCurrentPlace() == place)

            if (this.getKnitTarget().getCurrentPlace() == place) {
                this.waitForInteraction(this.knitInteraction)
                return
            }
        }
        this.addAnimation("bench/knitting/default")
        // With maxKnits at 10, the eleventh default loop takes knitCount to 11, which triggers the
        // finish.
        this.knitCount++
        if (this.knitCount > this.maxKnits) {
            this.finishKnitting()
        }
    }

    private fun finishKnitting() {
        this.addAnimation(if (this.useFatalityEnding) "bench/knitting/fatality" else "bench/knitting/end")
        this.addAnimation("bench/end")
        val leaveFactory = BenchLeaveFactory()
        leaveFactory.setExclusive(true)
        this.addScript(FactoryScript(leaveFactory))
        this.addAction(HideAction())
    }

    class GrandmaKnitFactory : ScriptFactory() {
        init {
            this.setNodeId(34)
            // Map.getValue throws NoSuchElementException if the seat map has no GRANDMA entry.
            this.setLocationX(BenchController.shared.getSeatPositions().getValue(VillagerKind.GRANDMA))
            this.setY(65f)
            this.setExclusive(true)
        }

        override fun createScript(): Script = GrandmaKnit()
    }

    companion object
}
