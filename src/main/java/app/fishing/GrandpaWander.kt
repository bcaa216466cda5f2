/*
 * Drives grandpa's free time. Each wander update either sends the horse on a walk or picks
 * grandpa's next activity from an ordered series of checks and random rolls. chooseNextScript
 * tries, in order, a registered route, Dolly scenes, a pending script, a pig chase, three dog
 * interactions, and finally a random pick, idling when nothing applies. The dog interactions share
 * one pattern: set the interaction on grandpa, occupy the dog's spot, lock it, and run a child
 * script whose done callback unlocks the spot and clears the interaction. When the queue drains, a
 * UFO abduction may be queued before proceeding.
 */
package app.fishing

import action.WaitTaskAction
import pet.ActivityCommand as FactoryScript
import character.RoutineScene
import village.horse.Horse
import village.horse.HorseScript as HorseRoutine
import horse.HorseWalk
import village.interaction.SugarInteraction as AboveRoadInteraction
import village.interaction.Interaction
import village.interaction.SausageInteraction as PlaceInteraction
import village.interaction.StickInteraction as TreeInteraction
import kotlin.random.Random
import village.pig.Pig
import landscape.Landscape.Spot
import rs.core.p
import stage.StageScript as Script
import stage.WalkTarget as ScriptFactory
import ufo.Ufo
import ufo.UfoScript
import village.grandpadog.Dog
import village.grandpa.ExerciseScript as GrandpaChore
import village.grandpa.BenchScript as GrandpaPastime
import village.grandpa.ArtistScript as GrandpaLeisure
import village.grandpa.ExerciseScript as GrandpaExercise
import app.fishing.WoodcutterScene as GrandpaStroll
import app.fishing.BenchChickenScene as GrandpaRest
import app.fishing.CoffeeScene as GrandpaErrand
import app.fishing.ShamanScene as GrandpaHabit
import app.fishing.GrandpaSkiScene as GrandpaRoutine
import village.grandpa.DuckScript as GrandpaHobby
import village.grandpa.KiteScript as GrandpaPause
import village.grandpa.MushroomScript as GrandpaDuty
import village.grandpa.PullupsScript as GrandpaOccupation
import village.grandpa.ScytheScript as GrandpaDiversion
import village.grandpa.SkatingScript as GrandpaAmusement
import village.grandpa.SnowmanScript as GrandpaCustom
import village.grandpa.SpadeScript as GrandpaPursuit
import village.grandpa.SunbatheScript as GrandpaRecreation
import village.grandpa.SwimScript as GrandpaPractice
import village.grandpa.TreeScript as GrandpaJob
import village.grandpa.TurnsScript as GrandpaTask
import village.grandpa.PigChaseScript as GrandpaWithPig

class GrandpaWander : WanderScript("grandpa_wander") {
    /**
     * Callback added by startAbduction; it ignores the finished script and resets grandpa's actor.
     */
    private fun resetActorScript(script: Script) {
        this.getGrandpaActor().reset()
    }

    /**
     * Runs when the horse routine started in updateWander ends, and launches a fresh wander on
     * grandpa unless that script was cancelled or grandpa has been disposed.
     */
    private fun playWanderAgain(script: Script) {
        if (script.cancelled || this.getGrandpaActor().isDisposed()) return
        val wander = GrandpaWander()
        this.getGrandpaActor().runScript(wander)
        wander.launch()
    }

    private fun getDog(): Dog = this.getVillageArena().getDog()

    private fun getGrandpaActor(): Grandpa = this.getActor() as Grandpa

    private fun getHorse(): Horse = this.getVillageArena().getHorse()

    private fun getPig(): Pig = this.getVillageArena().getPig()

    /**
     * Returns a route-walk factory for the route registered under the actor's name, or null when
     * the registry has none.
     */
    private fun findRouteForActor(): ScriptFactory? {
        val routeName = this.getVillageArena().getRouteRegistry().findForActor(this.getActor().name)
        return routeName?.let { GrandpaRouteWalk.RouteFactory(this.getGrandpaActor(), it) }
    }

    private fun chooseNextScript() {
        // A busy interaction state or a raised busy flag makes grandpa idle this turn without any
        // random roll.
        if (this.getGrandpaActor().getInteractionState().isBusy() || this.getGrandpaActor().getBusyFlag().getValue()) {
            this.idle()
            return
        }

        this.getCharacter().resetState()

        val route = this.findRouteForActor()
        // An available route always takes priority over every random choice below.
        if (route != null && route.isAvailable()) {
            this.addScript(FactoryScript(route))
            return
        }

        // The rolls are independent and tried in order, so the second Dolly option fires with 0.95
        // × 0.05 = 4.75% odds. The winter scene is reachable only in winter and only after all
        // three earlier rolls fail.
        if (!this.getVillageArena().getDolly().isVisible()) {
            if (Random.nextFloat() < 0.05f) {
                this.getVillageArena().startDollyScene()
                return
            }
            if (Random.nextFloat() < 0.05f) {
                this.getVillageArena().startDollyWalk()
                return
            }
            if (Random.nextFloat() < 0.05f) {
                this.getVillageArena().startDollyVisit()
                return
            }
            if (Random.nextFloat() < 0.1f && this.getSeasonId() == "winter") {
                this.getVillageArena().startDollyWinterScene()
                return
            }
        }

        // Each 2% roll comes first; only a passing roll triggers the attempt, and a try that
        // returns false falls through to the next roll.
        if (Random.nextFloat() < 0.02f && this.getGrandpaActor().hasPendingScript()) {
            this.runNext(this.getGrandpaActor().createPendingScript())
            return
        }
        if (Random.nextFloat() < 0.02f && !this.getPig().isOccupied()) {
            this.runNext(GrandpaWithPig())
            return
        }
        if (Random.nextFloat() < 0.02f && this.tryTreeInteraction()) {
            return
        }
        if (Random.nextFloat() < 0.02f && this.tryAboveRoadInteraction()) {
            return
        }
        if (Random.nextFloat() < 0.02f && this.tryPlaceInteraction()) {
            return
        }

        // Reached only when no earlier branch returned; the picked script is bound to grandpa's
        // character and set up before runNext.
        val next = this.pickRandomScript()
        if (next != null) {
            p("Next script randomised for ${this.getActor().name} id=${next.getId()}")
            next.setActor(this.getCharacter())
            next.setup()
            this.runNext(next)
            return
        }

        this.idle()
    }

    private fun tryPlaceInteraction(): Boolean {
        val dog = this.getDog()
        // Goes ahead when the dog is above the road or at a tree, with 80% odds on the bench and
        // 10% in the backyard; any other spot returns false. A random number is drawn only for the
        // dog's actual spot kind, so on the bench a nextFloat of 0.85 gives false.
        if (dog.getPlaceKind() != Spot.ABOVE_ROAD &&
            dog.getPlaceKind() != Spot.TREE &&
            (dog.getPlaceKind() != Spot.BENCH || Random.nextFloat() >= 0.8f) &&
            (dog.getPlaceKind() != Spot.BACKYARD || Random.nextFloat() >= 0.1f)) {
            return false
        }
        val wanderInteraction: Interaction = PlaceInteraction(this.getGrandpaActor(), this.getDog())
        wanderInteraction.prepare()
        this.getGrandpaActor().setInteraction(wanderInteraction)
        // If the dog's spot can't be occupied, false is returned and chooseNextScript moves on to
        // its next option.
        if (this.getDog().tryOccupy(wanderInteraction.getSpot())) {
            // The spot stays locked for the child script; onPlaceDone unlocks it and clears the
            // interaction.
            this.getGrandpaActor().lock(wanderInteraction.getSpot())
            this.runChild(FactoryScript(wanderInteraction.JoinFactory())) { this.onPlaceDone(it) }
            return true
        }
        return false
    }

    private fun onPlaceDone(script: Script) {
        this.getGrandpaActor().unlock()
        this.getGrandpaActor().setInteraction(null)
    }

    private fun tryTreeInteraction(): Boolean {
        val dog = this.getDog()
        // Same shape as tryPlaceInteraction but with different odds: above the road always, tree
        // 80%, backyard 10%; the bench is not accepted.
        if (dog.getPlaceKind() != Spot.ABOVE_ROAD &&
            (dog.getPlaceKind() != Spot.TREE || Random.nextFloat() >= 0.8f) &&
            (dog.getPlaceKind() != Spot.BACKYARD || Random.nextFloat() >= 0.1f)) {
            return false
        }
        val treeInteraction = TreeInteraction(this.getGrandpaActor(), this.getDog())
        treeInteraction.prepare()
        this.getGrandpaActor().setInteraction(treeInteraction)
        if (this.getDog().tryOccupy(treeInteraction.getSpot())) {
            this.getGrandpaActor().lock(treeInteraction.getSpot())
            // Unlike the other two dog interactions, this one is started before its join script
            // runs.
            treeInteraction.start()
            this.runChild(FactoryScript(treeInteraction.JoinFactory())) { this.onTreeDone(it) }
            return true
        }
        return false
    }

    private fun onTreeDone(script: Script) {
        this.getGrandpaActor().unlock()
        this.getGrandpaActor().setInteraction(null)
    }

    private fun tryAboveRoadInteraction(): Boolean {
        val dog = this.getDog()
        // Only an above-road dog qualifies, with no roll here beyond the 2% in chooseNextScript.
        if (dog.getPlaceKind() != Spot.ABOVE_ROAD) return false
        val wanderInteraction: Interaction = AboveRoadInteraction(this.getGrandpaActor(), this.getDog())
        wanderInteraction.prepare()
        this.getGrandpaActor().setInteraction(wanderInteraction)
        if (this.getDog().tryOccupy(wanderInteraction.getSpot())) {
            this.getGrandpaActor().lock(wanderInteraction.getSpot())
            this.runChild(FactoryScript(wanderInteraction.JoinFactory())) { this.onRoadDone(it) }
            return true
        }
        return false
    }

    private fun onRoadDone(script: Script) {
        this.getGrandpaActor().unlock()
        this.getGrandpaActor().setInteraction(null)
    }

    override fun updateWander() {
        val horseScript = this.getVillageArena().getHorse().getScript()
        // horseBusy is false only when the horse runs an idle HorseRoutine. Only then can the 5% horse
        // walk start.
        val horseBusy = if (horseScript is HorseRoutine) !horseScript.isIdle() else true
        // Cancels the horse's idle routine and replaces it with a HorseRoutine wrapping a
        // HorseWalk on a chosen route. When that routine ends, playWanderAgain relaunches
        // grandpa's wander, and returning here skips chooseNextScript for this update.
        if (Random.nextFloat() < 0.05f && !horseBusy) {
            this.getHorse().cancelScript()

            val parent = this.getHorse()
            val routine = HorseRoutine()
            val horseWalk = HorseWalk()
            horseWalk.setActor(this.getHorse())
            horseWalk.chooseRoute()
            routine.addScript(horseWalk)
            parent.startScript(routine) { this.playWanderAgain(it) }
            return
        }

        this.chooseNextScript()
    }

    /**
     * Built fresh on every call, so GrandpaLeisure gets a new random variant, 0 or 1, each time.
     * GrandpaChore and GrandpaExercise both alias ExerciseScript, which therefore appears with
     * arguments 0, 1, 2, 0 and 3.
     */
    override fun createChildScripts(): Array<RoutineScene> {
        val result = arrayOf<RoutineScene>(
            GrandpaChore(0), GrandpaChore(1), GrandpaChore(2), GrandpaStroll(),
            GrandpaPastime(0), GrandpaPastime(3), GrandpaPastime(1), GrandpaPastime(2),
            GrandpaRest(), GrandpaErrand(), GrandpaWell(), GrandpaHabit(), GrandpaRoutine(), GrandpaHobby(),
            GrandpaPause(), GrandpaDuty(),
            GrandpaLeisure(Random.nextInt(2)),
            GrandpaOccupation(), GrandpaExercise(0), GrandpaExercise(3), GrandpaDiversion(), GrandpaAmusement(),
            GrandpaCustom(), GrandpaPursuit(), GrandpaRecreation(), GrandpaSledding(), GrandpaPractice(), GrandpaJob(),
            GrandpaTask()
        )
        return result
    }

    override fun onQueueEmpty() {
        // The odds scale with the UFO's activity: an activity of 0.5 gives 0.05, that is 5%.
        // Grandpa must also be on stage and the UFO unlocked; once it is locked here, this check
        // fails for later drains.
        if (Random.nextFloat() < this.getUfo().getActivity() * 0.1f && this.getVillageArena().isVisibleOnStage(this.getGrandpaActor()) && !this.getUfo().isLocked()) {
            this.getUfo().lock("ufoGrandpaAbduction")
            this.startAbduction()
            return
        }
        this.proceed()
    }

    fun startAbduction() {
        // Queued in order: wait for the UFO assets, run the abduction UFO script, reset grandpa
        // through the callback, then play the two reaction clips.
        this.addAction(WaitTaskAction(this.getUfo().loadAsync()))
        val ufoScript = UfoScript("ufoGrandpaAbduction")
        ufoScript.setIdleAnimation("ufo/default")
        this.addScript(ufoScript)
        this.addCallback { this.resetActorScript(it) }
        this.addAnimation("mini_scene/scratch_head")
        this.addAnimation("reaction/nevermind")
        this.proceed()
    }

    fun getUfo(): Ufo = this.getVillageArena().getUfo()

    companion object
}
