package app.main

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import credentials.NoCredentialService
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import yo.weather.ui.mp.row
import location.Location
import org.json.JSONObject
import weather.WeatherServerClient
import weatherserver.WeatherServer
import rs.core.MpLogger
import yo.lib.mp.model.YoModel

/**
 * README's start command: launches an activity of the manifest (the launcher unless
 * start.activity names another) with the intent the start.* properties give, does the GL
 * surface's part for the main window, prints what the screen shows and writes start.png (a PNG).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NoCredentialService::class])
class AppStart {
    private fun prop(name: String): String? = System.getProperty("start.$name")?.takeIf { it.isNotEmpty() }

    @Test
    fun start() {
        if (prop("debug") == "true") MpLogger.rd = true
        // start.locations: gn:id:name[:lat:lon] split by ';', kept before the launch; the first is home.
        prop("locations")?.split(';')?.map { it.split(':') }?.forEach { f ->
            YoModel.locationManager.add(Location("${f[0]}:${f[1]}", f[2], f.getOrNull(3)?.toDouble() ?: 0.0, f.getOrNull(4)?.toDouble() ?: 0.0))
        }
        // start.weather: a JSON file of the weather server's data, served on 127.0.0.1 for this run:
        // {"stations": [{"id", "name", "lat", "lon"}], "areas": {"<abstractId>": {"name", "alerts": [...]}}}.
        prop("weather")?.let { path ->
            val data = JSONObject(File(path).readText())
            val server = WeatherServer()
            data.optJSONArray("stations")?.let { a ->
                for (i in 0 until a.length()) a.getJSONObject(i).run { server.addStation(getString("id"), getString("name"), getDouble("lat"), getDouble("lon")) }
            }
            data.optJSONObject("areas")?.let { areas ->
                for (id in areas.keys()) areas.getJSONObject(id).run {
                    val alerts = getJSONArray("alerts")
                    server.putArea(id, getString("name"), List(alerts.length()) { alerts.getJSONObject(it) })
                }
            }
            WeatherServerClient.url = server.start().url
        }
        val app = RuntimeEnvironment.getApplication()
        val cls = Class.forName(prop("activity") ?: MainActivity::class.java.name).asSubclass(Activity::class.java)
        val intent = Intent(app, cls)
        intent.action = prop("action") ?: Intent.ACTION_MAIN
        prop("data")?.let { intent.data = Uri.parse(it) }
        prop("categories")?.split(',')?.forEach { intent.addCategory(it) }
        // start.extras: key=value pairs split by ';'; true and false are booleans.
        prop("extras")?.split(';')?.map { it.split('=', limit = 2) }?.forEach { (k, v) ->
            if (v == "true" || v == "false") intent.putExtra(k, v.toBoolean()) else intent.putExtra(k, v)
        }
        var activity = Robolectric.buildActivity(cls, intent).setup().get()
        idle(100)

        val main = (activity as? MainActivity)?.supportFragmentManager?.fragments?.filterIsInstance<MainFragment>()?.firstOrNull()
        val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10
        if (main != null) {
            // The GL thread's part: surface created, two size changes, then frames.
            val renderer = main.win.renderer
            renderer.onSurfaceCreated(gl, object : EGLConfig() {})
            renderer.onSurfaceChanged(gl, 1280, 720)
            renderer.onSurfaceChanged(gl, 1280, 720)
            repeat(prop("frames")?.toInt() ?: 60) {
                idle(16)
                renderer.onDrawFrame(gl)
            }
            // start.command: a landscape command (a village scene), then frames while it plays.
            prop("command")?.let { command ->
                val landscape = main.win.landscape
                println("COMMAND $command: " + landscape?.handleCommand(command))
                repeat(1500) {
                    idle(16)
                    renderer.onDrawFrame(gl)
                }
                val arena = landscape?.arena
                arena?.getContent()?.children?.filterIsInstance<stage.StageActor>()?.forEach { println("PLAYED ${it.name}: ${it.skeleton.played}") }
            }
            val stage = renderer.getStage()!!
            println("STAGE ${stage.width}x${stage.height}, ${stage.children.size} children: " + stage.children.joinToString { it.name ?: it.javaClass.simpleName })
            prop("menu")?.let {
                main.onOptionsItemSelected(RoboMenuItem(it.toInt()))
                idle(1000)
                // A screen the item starts is shown in the main screen's place.
                shadowOf(activity).nextStartedActivity?.let { next ->
                    println("STARTED ${next.component!!.className}")
                    activity = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
                    idle(1000)
                }
            }
        }
        // The WebView's part: no engine here reports progress, so the page's load ends at once.
        activity.findViewById<WebView>(yo.app.R.id.web_view)?.let { shadowOf(it).webChromeClient?.onProgressChanged(it, 100) }
        // start.click: views pressed in the dialog shown (else the screen) by id name; name:N is row N of a list.
        prop("click")?.split(',')?.forEach { step ->
            val (name, row) = step.split(':').let { it[0] to it.getOrNull(1)?.toInt() }
            val root = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: activity.window.decorView
            var view = root.findViewById<View>(activity.resources.getIdentifier(name, "id", activity.packageName))
            if (row != null) view = row(view as RecyclerView, row)
            // A tap lands on the innermost view that listens (a sign-in button's own button).
            while (!view.hasOnClickListeners() && view is ViewGroup && view.childCount > 0) view = view.getChildAt(0)
            if (view.isEnabled) view.performClick() else println("CLICK $step: disabled")
            idle(1000)
        }
        // The landscape's context as the next frame has it (a report sent above reaches it then).
        main?.win?.let { win -> win.renderer.onDrawFrame(gl); win.landscape?.context?.let { println("CONTEXT season=${it.getDay().getSeasonId()} rain=${it.weather.rain.value}") } }

        println("SCREEN ${activity.javaClass.name} finishing=${activity.isFinishing}")
        print(activity.window.decorView, "  ")
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { println("DIALOG"); print(it.window!!.decorView, "  ") }
        ShadowToast.getTextOfLatestToast()?.let { println("TOAST $it") }

        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(prop("png") ?: "target/start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("PNG ${file.absolutePath}")
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun print(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val text = (view as? TextView)?.text?.toString()?.replace("\n", " | ")
        println(indent + view.javaClass.simpleName + (if (view.id != View.NO_ID) " #" + runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault("${view.id}") else "") + (text?.let { " \"$it\"" } ?: ""))
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), "$indent  ")
    }
}
