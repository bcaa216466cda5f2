package village2

import android.opengl.GLSurfaceView
import android.os.Looper
import app.render.AndroidPixiRenderer
import java.lang.reflect.Proxy
import java.time.Duration
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.Stage

@RunWith(RobolectricTestRunner::class)
class VillageLandscapeTest {
    private val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10
    private val landscape = VillageLandscape()
    private val renderer = GLSurfaceView(RuntimeEnvironment.getApplication()).let { view ->
        AndroidPixiRenderer("main", view, Stage.Builder { r -> Stage(r).apply { addChild(landscape) } }).also { view.setRenderer(it) }
    }

    // The GL thread's part: the surface is made and sized, then frames are drawn as the clock advances.
    private fun startVillage() {
        renderer.onSurfaceCreated(gl, object : EGLConfig() {})
        renderer.onSurfaceChanged(gl, 1280, 720)
    }

    private fun idle(seconds: Long) {
        repeat((seconds * 10).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            renderer.onDrawFrame(gl)
        }
    }

    @Test
    fun exploreAll() {
        startVillage()
        val arena = landscape.villageArena
        idle(2)
        val cmds = "gorynych snowman sparrow sunbathe horse_run artist bucket dragon guitar test_cat test_cow test_dog ufo_alien tractor test_grandma test_grandpa pigeon scythe sleigh swings firefly grandma_cat_play tamburin ufo_cat ufo_cow ufo_dog patty_cake dragonfly pullups 1 2 axe bug cat cow cup dog ski butterfly bone book cart clew crow duck fish kite milk mona swim tree yoga cat_roof bench horse moroz mouse photo santa spade stork sugar turns witch baba_yaga grandma grandpa ufo_flight balalayka snowball mushroom dog_play stork_baby ufo_grandpa cat_boots cat_fight workout pig_chase sausage grandma_yoga test_horse skating".split(" ")
        val seen = HashMap<stage.StageActor, Int>()
        fun actors() = arena.getContent().children.filterIsInstance<stage.StageActor>()
        for (c in cmds) {
            for (a in actors()) seen[a] = a.skeleton.played.size
            val all = actors()
            assertTrue(c, landscape.handleCommand(c))
            idle(25)
            val out = (all + actors()).distinct().filter { !it.name!!.startsWith("chicken") }.map { a -> a.name + "=" + a.skeleton.played.drop(seen[a] ?: 0).filter { it != "walk" && it != "run" }.take(6) }.filter { !it.endsWith("[]") }
            println("CMD " + c + ": " + out)
        }
        assertFalse(landscape.handleCommand("nope"))
        assertFalse(landscape.handleCommand(null))
    }
}
