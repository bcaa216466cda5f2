/*
 * Connects a GLSurfaceView to the shared pixi renderer, so the view's callbacks drive context
 * setup, sizing and frame drawing. onSurfaceCreated runs on the GL thread for each new EGL
 * context, records that context, and builds the thread controller and stage only the first time.
 * It then sets initPending, so the next onSurfaceChanged runs full initialization and stage setup
 * before resizing; later size changes only resize. dispose releases GL resources, the ticker and
 * the thread controller, each guarded by its created flag.
 */
package app.render

import log.ErrorReporter as CrashReporter

import glthread.GlThreadController

import android.opengl.EGL14
import android.opengl.GLSurfaceView

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

import egl.EglContextHolder

import platform.Threads

import rs.core.log
import rs.lib.mp.pixi.RenderState
import rs.lib.mp.pixi.MpTextureManager
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.PixiRenderer

class AndroidPixiRenderer(name: String, private val glSurfaceView: GLSurfaceView, private val stageBuilder: Stage.Builder) : PixiRenderer(name), GLSurfaceView.Renderer {
    var gl: GL10? = null
    private var initPending = true

    /**
     * Rendering counts as on demand when the view draws only after requestRender, not
     * continuously.
     */
    override fun isRenderOnDemand(): Boolean {
        return glSurfaceView.renderMode == GLSurfaceView.RENDERMODE_WHEN_DIRTY
    }

    override fun requestRender() {
        glSurfaceView.requestRender()
    }

    override fun dispose() {
        // The early return makes repeated dispose calls do nothing.
        if (isDisposed()) return
        super.dispose()

        if (isGlContextCreated()) {
            getGlResources().dispose()
            // The batch must not be mid-draw when it is disposed; if it is, this throws.
            if (getRenderBatch().isDrawing()) throw IllegalStateException("Check failed.")
            log("before renderBatch.dispose()")
            getRenderBatch().dispose()
        }

        getTicker().stop()
        if (isThreadControllerCreated()) {
            getThreadController().dispose(); setThreadControllerCreated(false)
        }
    }

    override fun createTextureManager(): MpTextureManager {
        return AndroidTextureManager(this)
    }

    override fun onDrawFrame(gl: GL10) {
        renderFrame()
    }

    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        log("onSurfaceChanged()")
        if (initPending){
            initPending = false
            initialize()
            onInit.dispatch()

            setupStage()
            resize(width, height)
            onReady.dispatch()
        } else {
            resize(width, height)
        }

    }

    private fun setupStage() {
        // Textures are restored and the batch dropped because they belonged to the earlier
        // context; the fresh RenderState replaces the one set in onSurfaceCreated.
        getTextureManager().restoreAll()
        getRenderBatch().dispose()
        setRenderState(RenderState(this))
    }

    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        log("AndroidPixiRenderer.onSurfaceCreated()")
        // we are on GL thread!!!

        setRenderState(RenderState(this))
        // A non-null gl here means an earlier context existed, so this call follows a context loss
        // and is reported.
        if (this.gl != null) CrashReporter.logException(IllegalStateException("glContext lost"))
        this.gl = gl
        initPending = true

        val context = EglContextHolder(EGL14.eglGetCurrentContext())
        setGlContext(context)


        // Later contexts reuse the controller and stage made for the first one.
        if (!isThreadControllerCreated()) {
            setThreadController(GlThreadController(glSurfaceView))
            log("GL threadController created, value=" + getThreadController() + ", currentThreadName=" + Threads.getCurrentThreadName())
            setThreadControllerCreated(true)
            setStage(stageBuilder.build(this))
        }

        setGlContextCreated(true)
        onGlReady()
    }

}
