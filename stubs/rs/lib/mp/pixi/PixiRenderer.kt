// Stand-in for the maker's rs.lib.mp.pixi renderer: runs the stage's clock, frames and textures; draws nothing.
package rs.lib.mp.pixi

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.ConcurrentLinkedQueue
import rs.core.event.Signal
import rs.core.event.ValueSignal

open class PixiRenderer(val name: String) {
    val onInit = Signal()
    val onReady = Signal()
    private var disposed = false
    private var glContextCreated = false
    private var threadControllerCreated = false
    // Until a GL thread controller is set, the renderer's thread is the main thread.
    private var controller: ThreadController = MainThreadController()
    private val glResources = GlResources()
    private val renderBatch = RenderBatch()
    private val ticker = Ticker()
    private var textureManager: MpTextureManager? = null
    private var renderState: RenderState? = null
    private var glContext: Any? = null
    private var stage: Stage? = null
    private var lastFrameTime = -1L

    open fun isRenderOnDemand(): Boolean = false

    open fun requestRender() {}

    protected open fun createTextureManager() = MpTextureManager(this)

    open fun dispose() {
        disposed = true
        stage?.dispose()
    }

    fun isDisposed() = disposed

    fun isGlContextCreated() = glContextCreated

    fun setGlContextCreated(value: Boolean) {
        glContextCreated = value
    }

    fun getGlResources() = glResources

    fun getRenderBatch() = renderBatch

    fun getTicker() = ticker

    fun isThreadControllerCreated() = threadControllerCreated

    fun setThreadControllerCreated(value: Boolean) {
        threadControllerCreated = value
    }

    fun getThreadController(): ThreadController = controller

    // The engine's code reads it as a property.
    @get:JvmName("threadControllerProperty")
    val threadController: ThreadController
        get() = getThreadController()

    fun setThreadController(controller: ThreadController) {
        this.controller = controller
    }

    fun getTextureManager(): MpTextureManager = textureManager ?: createTextureManager().also { textureManager = it }

    fun getRenderState(): RenderState? = renderState

    fun setRenderState(state: RenderState) {
        renderState = state
    }

    fun getGlContext(): Any? = glContext

    fun setGlContext(context: Any) {
        glContext = context
        // Textures of the earlier context are gone until restoreAll uploads them again.
        textureManager?.invalidateAll()
    }

    fun getStage(): Stage? = stage

    fun setStage(stage: Stage) {
        this.stage = stage
    }

    /** Starts the clock; frames drawn before this do not advance time. */
    fun initialize() {
        ticker.start()
        lastFrameTime = -1L
    }

    fun resize(width: Int, height: Int) {
        stage?.setSize(width, height)
    }

    fun onGlReady() {
        if (isRenderOnDemand()) requestRender()
    }

    /**
     * One frame on the GL thread: posted blocks run first, the batch draws the stage, then the
     * ticker gives what is on the stage the time since the last frame, and the texture manager
     * gets its update.
     */
    fun renderFrame() {
        if (disposed || !glContextCreated) return
        controller.runQueued()
        if (stage == null) return
        val now = SystemClock.uptimeMillis()
        val delta = if (lastFrameTime < 0) 0L else now - lastFrameTime
        lastFrameTime = now
        renderBatch.begin()
        renderBatch.end()
        ticker.tick(delta)
        getTextureManager().update()
    }
}

/** Buffers and programs of a GL context. */
class GlResources {
    var isDisposed = false
        private set

    fun dispose() {
        isDisposed = true
    }
}

/** Collects draw calls between begin and end. */
class RenderBatch {
    private var drawing = false

    fun isDrawing() = drawing

    fun begin() {
        drawing = true
    }

    fun end() {
        drawing = false
    }

    fun dispose() {
        drawing = false
    }
}

/** The frame clock: onTick gets each frame's time since the last one; while stopped, frames advance no time. */
class Ticker {
    val onTick = ValueSignal<Long>()
    private var running = false

    fun isRunning() = running

    fun start() {
        running = true
    }

    fun stop() {
        running = false
    }

    internal fun tick(delta: Long) {
        if (running) onTick.fire(delta)
    }
}

/** Per-surface drawing state. */
class RenderState(val renderer: PixiRenderer)

/** Runs posted blocks on the thread that owns it, before its next frame. */
open class ThreadController {
    private val queue = ConcurrentLinkedQueue<() -> Unit>()
    private var disposed = false

    open fun post(block: () -> Unit) {
        if (!disposed) queue.add(block)
    }

    fun runQueued() {
        while (true) (queue.poll() ?: return).invoke()
    }

    open fun dispose() {
        disposed = true
        queue.clear()
    }
}

class Texture(val path: String) {
    var isValid = false
        internal set
}

/** Runs posted blocks on the main looper. */
class MainThreadController : ThreadController() {
    private val handler = Handler(Looper.getMainLooper())

    override fun post(block: () -> Unit) {
        handler.post(block)
    }
}

/** Keeps the renderer's textures so that a new GL context gets them again. */
open class MpTextureManager(val renderer: PixiRenderer) {
    private val textures = mutableMapOf<String, Texture>()

    fun get(path: String): Texture = textures.getOrPut(path) { Texture(path) }

    /** Called once per frame. */
    open fun update() {}

    internal fun invalidateAll() {
        for (t in textures.values) t.isValid = false
    }

    fun restoreAll() {
        for (t in textures.values) t.isValid = true
    }
}
