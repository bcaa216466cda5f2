package stage

import asset.LoadedAsset
import landscape.LandscapePart
import nativeland.NativeLandscape
import path.PathNetwork
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Stage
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

/**
 * A stage for actors inside a landscape: its content holds the actors, its parts the props and small
 * life. Attaching runs the part hooks (doInit, doStart, doAdded), puts the content in and then
 * doAfterAttach; detach and dispose undo it.
 */
abstract class Arena : LandscapePart() {
    var logName = "arena"
    var disposed = false
        private set
    private val parts = ArrayList<ArenaPart>()
    private val assets = Assets()
    private val ambience = Ambience()
    private val soundManager = audio.SoundManager()
    private var spineManager: RsSpineManager? = null
    private var autoPlay = false
    private var paused = false
    private var content: DisplayObjectContainer? = null

    abstract fun getLanes(): Any

    abstract fun getPathNetwork(): PathNetwork

    protected abstract fun doCreateContent(): DisplayObject

    protected open fun doAfterAttach() {}

    protected open fun doAppear() {}

    protected open fun doDisappear() {}

    protected open fun doDetach() {}

    protected open fun doLandscapeInfoChange(delta: LandscapeInfoDelta) {}

    protected open fun doPausedChange(paused: Boolean) {}

    /** False for a command the arena does not know. */
    open fun handleCommand(command: String?): Boolean = false

    fun getContent(): DisplayObjectContainer =
        content ?: (doCreateContent() as DisplayObjectContainer).also { content = it }

    fun getAssets() = assets

    fun isPlaying() = !paused

    fun setSpineManager(manager: RsSpineManager) {
        spineManager = manager
    }

    fun getSpineManager(): RsSpineManager = checkNotNull(spineManager)

    fun getRenderer() = landscape.renderer

    fun getEngine() = landscape.renderer

    /** With auto play the arena plays as soon as it is attached. */
    fun setAutoPlay(b: Boolean) {
        autoPlay = b
    }

    fun addPart(part: ArenaPart) {
        parts.add(part)
        part.setArena(this)
    }

    fun getLandscape(): NativeLandscape = landscape

    fun getModel() = landscape.getModel()

    fun getAmbience() = ambience

    fun getSoundManager() = soundManager

    override fun attach(landscape: NativeLandscape, stage: Stage, parent: DisplayObjectContainer) {
        super.attach(landscape, stage, parent)
        container.addChild(getContent())
        if (autoPlay) paused = false
        doAfterAttach()
    }

    override fun detach() {
        doDetach()
        super.detach()
    }

    override fun dispose() {
        super.dispose()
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
}
