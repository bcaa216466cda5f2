package character

import rs.lib.mp.pixi.TrackLine
import stage.Arena
import stage.SkeletonActor
import stage.StageScript
import village.interaction.Interaction

/**
 * A named member of the cast. Between scenes it runs its routine; an interaction name tells which
 * joint scene it has joined.
 */
open class Character(arena: Arena, name: String) : SkeletonActor(arena, name) {
    private var trace: TrackLine? = null
    private var interactionName: String? = null
    private var interaction: Interaction? = null

    fun getTrace(): TrackLine? = trace

    fun setTrace(line: TrackLine?) {
        trace = line
    }

    fun setInteractionName(name: String) {
        interactionName = name
    }

    fun getInteractionName(): String? = interactionName

    fun getInteraction() = interaction

    fun setInteraction(i: Interaction?) {
        interaction = i
    }

    open fun exitInteraction() {
        interactionName = null
        interaction = null
    }

    /** Free, or already in this interaction. */
    open fun canInteract(name: String): Boolean = !isDisposed && (interactionName == null || interactionName == name)

    /** The script the actor goes back to after a scene. */
    open fun createRoutine(): StageScript? = null

    fun startRoutine() {
        val routine = createRoutine() ?: return
        activate()
        runScript(routine)
    }

    /** Runs the scene once loaded; the routine follows it (onIdle). */
    fun startScene(scene: StageScript) {
        whenLoaded {
            activate()
            runScript(scene)
        }
    }

    /** An actor left with nothing to do goes back to its routine. */
    override fun onIdle() {
        if (isActive && !isDisposed) startRoutine()
    }

    override fun reset() {
        super.reset()
        interactionName = null
        currentPlace = null
    }

    private var currentPlace: Int? = null

    /** The node of the path network the actor has taken its place at (a bench seat); null before it has. */
    fun getCurrentPlace() = currentPlace

    fun setCurrentPlace(p: Int?) {
        currentPlace = p
    }
}
