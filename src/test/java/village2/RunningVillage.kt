package village2

import android.opengl.GLSurfaceView
import android.os.Looper
import app.render.AndroidPixiRenderer
import java.lang.reflect.Proxy
import java.time.Duration
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.Stage

/** The village landscape on the main window's renderer; the tests do the GL thread's part by hand. */
class RunningVillage {
    private val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10
    val landscape = VillageLandscape()
    private val renderer = GLSurfaceView(RuntimeEnvironment.getApplication()).let { view ->
        // As the main window does: the landscape starts on the stage and ticks with the renderer's frames.
        AndroidPixiRenderer("main", view, Stage.Builder { r ->
            Stage().also {
                landscape.renderer = r
                landscape.start(it, 0f)
                landscape.setPlay(true)
                r.getTicker().onTick.add(landscape::tick)
            }
        }).also { view.setRenderer(it) }
    }

    /** The surface is made and sized. */
    fun start() {
        renderer.onSurfaceCreated(gl, object : EGLConfig() {})
        renderer.onSurfaceChanged(gl, 1280, 720)
    }

    /** The clock advances 100 ms and a frame is drawn. */
    fun frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        renderer.onDrawFrame(gl)
    }
}
