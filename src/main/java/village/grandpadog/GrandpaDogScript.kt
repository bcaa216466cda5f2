/*
 * Runs the grandpa dog on each update by priority: carry a bone, eat a sausage, walk to a
 * reservation or bench action, maybe start a UFO abduction, or else walk an idle route filtered by
 * IdleSelector. Starting hides the body and picks a destination, and the next update shows it
 * again. Stick and sausage activities are accepted only while the dog is not busy. pendingAction
 * keeps one idle route across updates until it is walked or a target action takes over.
 */
package village.grandpadog

import actions.Action
import flow.Await
import flow.Background
import interactions.InteractionGrandpaDogPlay
import landscape.Landscape.Spot
import village2.BenchmarkNames
import people.HomeRoute
import people.HumanMarker
import pets.BenchPlayAction
import pets.IdleSelector
import pets.PetScript
import pets.Walk
import rs.core.p
import script.Command
import stage.EventDispatcher
import script.Route
import time.Clock
import ufo.Ufo
import util.Randoms
import view.ViewAnchors
import java.util.ArrayList
import kotlin.random.Random

class GrandpaDogScript ( dog: Dog? = null) : VillageScript(), EventDispatcher.Listener<EventDispatcher.Event> {

    companion object {
        // Укрытия, куда пёс уносит кость.
        private val hidingSpots = listOf(
            Spot.ABOVE_ROAD, Spot.TREE, Spot.BACKYARD
        )
    }

    private var pendingAction: Route? = null

    private val idleSelector: IdleSelector = IdleSelector(this)

    /**
     * The cast needs an active InteractionGrandpaDogPlay; any other type throws
     * ClassCastException.
     */
    private fun playDogActivity(activityId: String) {
        dog.playActivity(activityId)
        val interaction = village.interactions.activeInteraction as InteractionGrandpaDogPlay
        start(Background(Walk(interaction.dogRoute())))
    }

    fun scheduleBoneCheck() {
        whenDone {
            returnHome()
        }
    }


    override fun onStartScript(): Boolean {

        dogBody.isVisible = false

        pendingAction = null
        chooseDestination()
        return true
    }


    fun onArrived() {
    }



    /**
     * The lift starts only after awaiting take-off, and the pose reset is left to whenDone.
     */
    fun startUfoAbduction() {
        start(Await(getUfo().takeOff()))
        run(UfoAbduction.Lift())
        whenDone { dog.resetPose() }
    }


    /**
     * Without a bone or sausage, 10% run to dog.destination, or to ABOVE_ROAD and then set state
     * BONE if there is none; a second roll sends 1% of the rest to the tree chest at x -470; all
     * others walk to the main spot.
     */
    private fun chooseDestination() {
        if (dog.state == Dog.State.BONE ) {
            // выберем укрытие, но не то, где уже лежит кость
            val spots = hidingSpots.toMutableList()
            spots.remove(dog.boneSpot)
            goTo(Randoms.pickFromList(spots))
        } else if (dog.state == Dog.State.SAUSAGE ) {
            // Найти колбасу
            val spots = scene.sausages.toMutableList()
            spots.remove(dog.boneSpot)
            goTo(Randoms.pickFromList(spots))
        } else {
            if (Random.nextFloat() < 0.1f ) {
                val destination = dog.destination
                if ( destination != null) {
                    runTo(destination.spot) { run(GoToDestination(destination)) }
                    return
                }
                runTo(Spot.ABOVE_ROAD) { dog.state = Dog.State.BONE }
                return
            }
            val z = Random.nextFloat()
            if ( z<.01f)  {
                runTo(Spot.TREE, 2) {
                    val d = GoToDestination(Dog.Destination(-470f, Spot.TREE))
                    d.setLabel("chest")
                    run(d)
                }
                return
            }
        }

        val target = scene.routes().mainSpot
        val curDir = dogBody.direction
        // иногда разворачивается в обратную сторону
        val direction = if ( Random.nextFloat() < .1f ) ViewAnchors.opposite(dogBody.direction) else curDir
        walkTo(target, direction) { onArrived() }
    }

    /**
     * The other half goes through showDog, which re-enters from offscreen.
     */
    private fun returnHome() {
        // 50% — уходит сам, иначе снова появляется
        val rv = Random.nextFloat()

        if ( rv < .5f) {
            dogBody.setSpot(scene.routes().mainSpot)
            dogBody.walk()
            return
        }
        showDog()

    }


    /**
     * music_play wins outright; otherwise a name qualifies when its bench page is set and the time
     * since dog.lastBench beats its own random 10000..99000 draw, e.g. a gap of 40000 passes a
     * draw of 25 but fails one of 60; one qualifier is picked, or null if none qualify.
     */
    private fun pickBenchActivity(): BenchPlayAction? {
        if (pages.has( "music_play")) {
            return BenchPlay(this)
        }

        val ret = ArrayList<HumanBenchPlay>()
        for (name in BenchmarkNames.entries) {
            if (pages.has(HumanMarker.benchKey(name)) &&
                Clock.now() - dog.lastBench > Random.nextInt(10, 100)*1000L) {

                ret.add(HumanBenchPlay(name, this ))
            }
        }
        if (ret.isNotEmpty()) return Randoms.pickOne(ret.toTypedArray())
        return null
    }


    /**
     * A reservation outranks bench play, which is tried only at BENCH.
     */
    private fun findTargetAction():Route?  {

        val t = village.reservations.find(character.name)
        if ( t != null) {
            return Appointment.Target( dog, t)
        }
        if (currentSpot == Spot.BENCH ) return pickBenchActivity()
        return null
    }


    /**
     * When isSafe holds the dog goes home; otherwise it gets a route at spotForIdle's main spot
     * that runs GrandpaDogIdleAction.
     */
    private fun createIdleAction(): Route {
        if (isSafe()) {
            return HomeRoute()
        }
        return object : Route(roll, spotForIdle.mainSpot) {
            override fun createAction(): Action = GrandpaDogIdleAction(
                this@GrandpaDogScript)
        }
    }

    /**
     * Stretches bounds to cover a point 40 ahead on the facing side, then picks an x in range;
     * e.g. facing 2, worldX 100 and a sign of 1 give 140, lifting max from 120 to 140. Facing 2
     * only changes max, and any other facing only changes min.
     */
    private fun computeBoneX(): Float {
        val bounds = dog.bounds
        val boneX = dog.worldX + ViewAnchors.sign(facing) * 40f
        if ( facing == 2 ) {
            if ((boneX - bounds.max) > 0) bounds.max = boneX
        } else {
            if ((bounds.min - boneX) > 0 ) bounds.min = boneX
        }

        return Randoms.inRange(bounds)
    }

    fun getUfo():Ufo {
        return village.ufo
    }

    override fun acceptActivity(activityId: String): Command {
        if (dog.isBusy) return Command.REJECT

        return when (activityId) {
            "play_dog_stick" -> {
                hidePanel()
                playDogActivity(activityId)
                Command.ACCEPT
            }
            "dog_eats_sausage" -> {
                hidePanel()
                playDogActivity(activityId)
                Command.ACCEPT
            }
            else -> Command.PASS
        }
    }

    override fun onUpdate() {
        if (!dogBody.isVisible)
            showDog()

        // с костью -> унести её к укрытию
        if (dog.state == Dog.State.BONE) {
            val target = dog.homePoint().x
            // Positive once the dog is past its home point in the walking direction, e.g. worldX
            // 300, home 200 and sign 1 give 100, so it waits; otherwise it walks to a bone x and
            // digs.
            val pastHome = (dog .worldX - target)*ViewAnchors.sign(dog.direction)
            if (pastHome > 0) {
                run(PetScript.Wait() )
            } else {
                val boneX = computeBoneX()
                run(Walk(Route( boneX, dog.boneSpot)))
                run(DigBone())
            }
            return
        }
        // колбаса -> есть колбасу
        if (dog.state == Dog.State.SAUSAGE) {
            // The sausage x lies from 100 up to 200 ahead along the dog's direction.
            val sausageX = dog.worldX + ViewAnchors.sign(dog.direction) * (Random.nextFloat()*100f + 100f)
            run(Walk(Route( sausageX, dog.boneSpot)))
            run(EatSausage())
            return
        }

        val action = findTargetAction()
        // The walk is urgent, and the cached idle route is dropped so a new one is built later.
        if (action != null && action.isActive()) {
            pendingAction = null
            val command = Walk(action)
            command.setUrgent(true)
            run(command)
            return
        }

        val rvalue = Random.nextFloat()
        // The chance per update is a tenth of abductionRate, e.g. a rate of 0.5 gives 5%.
        if ( rvalue < (getUfo().abductionRate * .1f) && village.canAbduct( dog ) && !getUfo().isBusy ) {
            getUfo().playActivity("dogUfoAbduction")
            startUfoAbduction()
            return
        }

        val idleAction = pendingAction ?: createIdleAction().also { pendingAction = it }
        val result = idleSelector.select(idleAction)
        // With no selection, the cached route itself is walked and then forgotten.
        if (result == null) {
            pendingAction = null
            run(Walk( idleAction))
            return
        }

        // Rest follows only if the walk was not cancelled.
        runThen(Walk(result)) {
            if (it.cancelled) return@runThen
            run(Rest())
        }

    }

    /**
     * Faces 2 unless the camera is flipped, stands at BENCH when music_play, grandpa_bench or
     * grandma_bench is set, and enters from offscreen on the side opposite its facing.
     */
    fun showDog() {
        if (!dogBody.isActive)
             joinSomething()

        dogBody.setVisible( true )
        dogBody.setDirection( if (!camera.isFlipped()) 2 else 1 )
        dogBody.setSpot(scene.routes().mainSpot)
        if ( pages.has( "music_play") ||
            pages.has( "grandpa_bench") ||
            pages.has( "grandma_bench") ) {
            dogBody.setSpot( Spot.BENCH )
        }
        dogBody.setWorldX(dogBody.offscreenX(ViewAnchors.opposite(dogBody.direction)))
    }


    init {
        if ( dog != null) {
            attachDog(dog)
        }
        setSolid(false)
    }

    override fun subscribeEvents() {
        pages.subscribe("beware_road", this)
    }

    /**
     * Logs only with debug or verbose logging on; beware_road returns right after.
     */
    fun handleBeware( event: EventDispatcher.Event) {

        if (isDebug || log.isVerbose() ) {
            p("===${character.name}.onEvent(${event.type})")
        }

        when (event.type) {
            "beware_road" -> {
                return
            }
        }
    }

    override fun unsubscribeEvents() {
        pages.unsubscribe("beware_road", this)
    }

    override fun onEvent(event: EventDispatcher.Event) {
        handleBeware(event)
    }
}
