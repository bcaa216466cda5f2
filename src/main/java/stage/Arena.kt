package stage

import asset.LoadedAsset
import landscape.LandscapePart
import nativeland.NativeLandscape
import path.PathNetwork
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PixiRenderer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.ThreadController
import rs.lib.mp.spine.RsSpineManager
import yo.lib.mp.model.landscape.LandscapeInfoDelta

/** The assets an arena loaded, by path; paused assets do not animate. */
class Assets {
    private val loaded = HashMap<String, LoadedAsset>()
    var isPlaying = true
        private set

    fun setPlaying(b: Boolean) {
        isPlaying = b
    }

    fun get(path: String): LoadedAsset = loaded.getOrPut(path) { LoadedAsset(path) }

    fun release() {
        for (a in loaded.values) a.release()
        loaded.clear()
    }
}

/** A part of an arena: it knows the arena it was added to. */
open class ArenaPart {
    private var owner: Arena? = null

    fun getArena(): Arena = checkNotNull(owner) { "part is not in an arena" }

    internal fun setArena(arena: Arena) {
        owner = arena
    }
}

/** The renderer's side the arena posts work to. */
class Engine(val threadController: ThreadController)

/**
 * The part of a landscape where its actors live; they and its parts draw into its content.
 * Added to the stage it attaches (doAfterAttach), removed it detaches (doDetach).
 */
abstract class Arena : LandscapePart() {
    private var content: Container? = null
    var logName = "arena"
    var disposed = false
        private set
    private val arenaParts = ArrayList<ArenaPart>()
    private val assets = Assets()
    private val ambience = Ambience()
    private var spineManager: RsSpineManager? = null
    private var autoPlay = false
    private var paused = false

    private val network = PathNetwork()

    /** The arena's lanes; an arena without lanes has none. */
    open fun getLanes(): Any? = null

    /** An arena without paths has an empty network. */
    open fun getPathNetwork(): PathNetwork = network

    protected open fun doAfterAttach() {}

    protected open fun doAppear() {}

    protected open fun doDisappear() {}

    protected open fun doDetach() {}

    protected open fun doLandscapeInfoChange(delta: LandscapeInfoDelta) {}

    protected open fun doPausedChange(paused: Boolean) {}

    /** False for a command the arena does not know. */
    open fun handleCommand(command: String?): Boolean = false

    fun getAssets() = assets

    fun isPlaying() = !paused

    fun setSpineManager(manager: RsSpineManager) {
        spineManager = manager
    }

    fun getSpineManager(): RsSpineManager = checkNotNull(spineManager)

    fun getEngine() = Engine(getRenderer().getThreadController())

    /** With auto play the arena plays as soon as it is attached. */
    fun setAutoPlay(b: Boolean) {
        autoPlay = b
    }

    fun addPart(part: ArenaPart) {
        arenaParts.add(part)
        part.setArena(this)
    }

    fun getModel() = landscape.getModel()

    fun getAmbience() = ambience

    override fun doAdded(stage: Stage) {
        if (autoPlay) paused = false
        isAttached = true
        doAfterAttach()
    }

    override fun doRemoved() {
        doDetach()
        isAttached = false
    }

    override fun doDispose() {
        disposed = true
    }

    fun setPaused(p: Boolean) {
        if (paused == p) return
        paused = p
        doPausedChange(p)
    }

    fun appear() = doAppear()

    fun disappear() = doDisappear()

    fun landscapeInfoChange(delta: LandscapeInfoDelta) = doLandscapeInfoChange(delta)

    /** Made on first use and put into the arena's container. */
    fun getContent(): Container = content ?: (doCreateContent() as Container).also {
        content = it
        container.addChild(it)
    }

    protected open fun doCreateContent(): DisplayObject = Container()

    override fun getPartContainer(): Container = getContent()

    @JvmName("getArenaLandscape")
    fun getLandscape(): NativeLandscape = landscape

    fun getRenderer(): PixiRenderer = landscape.renderer
}
