package nativeland

import landscape.LandscapePart
import rs.core.p
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Stage
import stage.Arena

/**
 * An arena that is a part of a native landscape: landscape parts added to it (fence, house, pond)
 * stand in its content among the actors. It is ready once its first rebuild is done.
 */
abstract class LandscapeArena : Arena() {
    private val landscapeParts = ArrayList<LandscapePart>()
    private var stage: Stage? = null
    private val readyActions = ArrayList<() -> Unit>()
    var isReady = false
        private set

    fun getParts(): List<LandscapePart> = landscapeParts

    fun add(part: LandscapePart) {
        landscapeParts.add(part)
        val s = stage ?: return
        part.attach(landscape, s, getContent())
    }

    override fun attach(landscape: NativeLandscape, stage: Stage, parent: DisplayObjectContainer) {
        super.attach(landscape, stage, parent)
        this.stage = stage
        for (part in landscapeParts) part.attach(landscape, stage, getContent())
    }

    override fun tick(delta: Long) {
        super.tick(delta)
        for (part in landscapeParts) part.tick(delta)
    }

    override fun detach() {
        for (part in landscapeParts.reversed()) part.detach()
        stage = null
        super.detach()
    }

    /** Marks a step of the arena's work in the log. */
    fun start(name: String) {
        p("$logName: $name")
    }

    /** Runs the action now when the arena is ready, else when it gets ready. */
    fun whenReady(action: () -> Unit) {
        if (isReady) action() else readyActions.add(action)
    }

    protected fun runReadyAction() {
        isReady = true
        val actions = readyActions.toList()
        readyActions.clear()
        for (a in actions) a()
    }
}
