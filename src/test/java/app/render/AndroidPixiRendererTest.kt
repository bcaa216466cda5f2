/*
 * Drives the main window's renderer by hand in the GL thread's place: creating and sizing the
 * surface, then drawing frames while the main looper's clock moves 16 ms each. A village landscape
 * is started from the stage builder and ticks with the renderer's ticker, so its parts show what
 * each frame delivered. The tests cover a recreated surface keeping the stage but raising init
 * again, tick deltas, debug stats logged by frame count, and when dispose releases GL resources or
 * throws.
 */
package app.render

import android.opengl.GLSurfaceView
import android.os.Looper
import bitmap.BitmapManager
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.lang.reflect.Proxy
import java.time.Duration
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import landscape.LandscapePart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.core.MpLogger
import rs.lib.mp.pixi.Stage
import village2.VillageLandscape

@RunWith(RobolectricTestRunner::class)
class AndroidPixiRendererTest {
    /**
     * A dynamic proxy answers every GL10 call with null, so draw calls need no real context.
     */
    private val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10
    private val config = object : EGLConfig() {}

    private val landscape = VillageLandscape()
    // As the main window does: the landscape starts on the stage and ticks with the renderer's frames.
    private val renderer = newRenderer(Stage.Builder { r ->
        Stage().also {
            landscape.renderer = r
            landscape.start(it, 1280f)
            landscape.setPlay(true)
            r.getTicker().onTick.add(landscape::tick)
        }
    })

    // As the host does: the view runs the renderer; here the test calls it in the GL thread's place.
    private fun newRenderer(builder: Stage.Builder): AndroidPixiRenderer {
        val view = GLSurfaceView(RuntimeEnvironment.getApplication())
        return AndroidPixiRenderer("main", view, builder).also { view.setRenderer(it) }
    }

    private fun frames(n: Int) = repeat(n) {
        // Moving the clock first gives each frame a 16 ms delta and runs main-looper tasks due by
        // then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        renderer.onDrawFrame(gl)
    }

    private fun captureOut(block: () -> Unit): String {
        val out = System.out
        val bytes = ByteArrayOutputStream()
        // Autoflush sends each print to the buffer at once; the finally restores the real stream
        // even if the block throws.
        System.setOut(PrintStream(bytes, true))
        try {
            block()
        } finally {
            System.setOut(out)
        }
        return bytes.toString()
    }

    @Test
    fun surfaceRecreationKeepsStageAndInitRunsOncePerSurface() {
        val events = mutableListOf<String>()
        renderer.onInit.add { events.add("init") }
        renderer.onReady.add { events.add("ready " + renderer.getStage()!!.width) }
        renderer.onSurfaceCreated(gl, config)
        val stage = renderer.getStage()
        val controller = renderer.getThreadController()
        // Only the first size after init fires ready, so the later 480 width resizes the stage
        // without a second ready.
        renderer.onSurfaceChanged(gl, 800, 480)
        renderer.onSurfaceChanged(gl, 480, 800)
        assertEquals(listOf("init", "ready 800"), events)
        assertEquals(480, stage!!.width)
        assertTrue(landscape.isStarted)
        assertSame(stage, landscape.stage)

        val err = System.err
        val bytes = ByteArrayOutputStream()
        System.setErr(PrintStream(bytes, true))
        try {
            // A second surface creation on the same renderer is the lost-context case, reported on
            // standard error.
            renderer.onSurfaceCreated(gl, config)
        } finally {
            System.setErr(err)
        }
        assertTrue(bytes.toString().contains("glContext lost"))
        assertSame(stage, renderer.getStage())
        assertSame(controller, renderer.getThreadController())
        renderer.onSurfaceChanged(gl, 480, 800)
        // The new surface raises init again, and ready reports the current width of 480.
        assertEquals(listOf("init", "ready 800", "init", "ready 480"), events)
    }

    @Test
    fun framesAdvanceTheLandscapeAndRunPostedBlocks() {
        renderer.onSurfaceCreated(gl, config)
        renderer.onSurfaceChanged(gl, 800, 480)
        val ticks = mutableListOf<Long>()
        landscape.villageArena.add(object : LandscapePart() {
            override fun doAfterDraw(delta: Long, count: Int) {
                ticks.add(delta)
            }
        })
        var ran = false
        renderer.getThreadController().post { ran = true }
        frames(3)
        assertTrue(ran)
        // The first tick has no delta yet; each later one carries the 16 ms the clock moved.
        assertEquals(listOf(0L, 16L, 16L), ticks)
        // With the ticker stopped, frames still draw but the landscape parts get no more ticks.
        renderer.getTicker().stop()
        frames(2)
        assertEquals(3, ticks.size)
    }

    @Test
    fun debugStatsAreLoggedEvery200thFrame() {
        renderer.onSurfaceCreated(gl, config)
        renderer.onSurfaceChanged(gl, 800, 480)
        MpLogger.rd = true
        BitmapManager.setStatsEnabled(true)
        try {
            val out = captureOut {
                // Three logged stats in 401 frames means the first frame counts: frames 0, 200 and
                // 400; 400 frames would give two.
                frames(401)
                // Runs anything still queued on the main looper so its output is captured before
                // the stream is restored.
                shadowOf(Looper.getMainLooper()).idle()
            }
            // Splitting on the marker yields one more piece than there are matches.
            assertEquals(3, out.split("BitmapManager...").size - 1)
        } finally {
            MpLogger.rd = false
            BitmapManager.setStatsEnabled(false)
        }
    }

    @Test
    fun disposeReleasesGlResourcesOnlyAfterAContext() {
        // With no surface ever created, dispose leaves the GL resources alone.
        renderer.dispose()
        assertFalse(renderer.getGlResources().isDisposed)

        val other = newRenderer(Stage.Builder { Stage() })
        other.onSurfaceCreated(gl, config)
        // Once a surface existed, dispose releases the GL resources and no thread controller is
        // expected afterwards.
        other.dispose()
        assertTrue(other.getGlResources().isDisposed)
        assertFalse(other.isThreadControllerCreated())
    }

    @Test(expected = IllegalStateException::class)
    fun disposeWhileDrawingFails() {
        renderer.onSurfaceCreated(gl, config)
        // An open render batch is a draw in progress, during which dispose is expected to throw.
        renderer.getRenderBatch().begin()
        renderer.dispose()
    }
}
