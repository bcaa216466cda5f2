package app.main

import android.content.Intent
import android.net.Uri
import android.opengl.GLSurfaceView
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.render.AndroidPixiRenderer
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import landscapes.NativeLandscapeRepository
import nativeland.NativeLandscape
import organizer.LandscapeOrganizerFragment
import reportweather.ReportWeatherSettings
import rs.core.p
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.ThreadController
import season.SeasonInfo
import time.TimeUtil
import uris.UriInfoParser
import yo.activity.guide.AndroidGuideController
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoModelSaveWatcher
import yo.lib.mp.window.edit.LandscapeWizardActivity
import yo.tv.landscapes.TvLandscapeOrganizerActivity

/** The location and landscape the window shows, and the moment: live, or a date and time. */
class WindowModel {
    class CurrentLocation {
        var id: String? = null
        var landscape: String? = null
    }

    val currentLocation = CurrentLocation()
    var date = TimeUtil.NaN
    var time = TimeUtil.NaN
    var isLive = false
}

/**
 * The main window: the landscape of the current location drawn by the renderer, with a line of
 * text on what it shows. Locations it selects go on the back stack, and back returns to them.
 */
class MainWindow(private val fragment: MainFragment) {
    val model = WindowModel()
    val guideController = AndroidGuideController(fragment)
    val backStack = YoBackStack()
    val glSurfaceView = GLSurfaceView(fragment.requireContext())
    val renderer = AndroidPixiRenderer("main", glSurfaceView, Stage.Builder { buildStage(it) })
    private val statusView = TextView(fragment.requireContext())
    val view: View
    /** The landscape on the stage; a landscape command goes to it. */
    var landscape: NativeLandscape? = null
        private set
    private var stage: Stage? = null
    // The landscape's context as the main thread last worked it out; the GL thread applies it.
    private var seasonId = "summer"
    private var rain: Float? = null
    private val onSaveFinish = { delta: YoModelSaveWatcher.Delta -> if (delta.weatherCache) updateContext() }

    /** The GL thread's controller once the surface exists; the main thread's before. */
    val threadController: ThreadController
        get() = renderer.getThreadController()

    init {
        glSurfaceView.setEGLContextClientVersion(2)
        glSurfaceView.setRenderer(renderer)
        view = FrameLayout(fragment.requireContext()).apply {
            addView(glSurfaceView)
            addView(statusView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START))
        }
        backStack.events.add { e ->
            val item = (e as YoBackStack.ItemChangedEvent).item as YoBackStack.LocationSelectItem?
            item?.locationId?.let { showLocation(it) }
        }
        // A weather report saved while the window shows reaches the landscape.
        YoModel.saveWatcher.onSaveFinish.add(onSaveFinish)
    }

    /** Shows what the launch asked for: a "#home" or missing location is the home location. */
    fun applyInput(input: YoActivityInput) {
        val manager = YoModel.locationManager
        val home = manager.locations.current().homeId
        val id = if (input.locationId == null || input.locationId == "#home") home else input.locationId
        model.date = input.date
        model.time = input.time
        model.isLive = input.isLive || (TimeUtil.isNaN(input.date) && TimeUtil.isNaN(input.time))
        model.currentLocation.landscape = input.landscapeUri ?: YoModel.landscapeManager.defaultLandscapeId ?: NativeLandscapeRepository.VILLAGE_ID
        if (id != null) selectLocation(id) else updateStatus()
        // A photo becomes a new landscape through the wizard; its result comes back to MainFragment.
        val uri = input.landscapeUri
        if (uri != null && UriInfoParser.parse(uri)?.isPhoto() == true) {
            val intent = Intent(fragment.requireContext(), LandscapeWizardActivity::class.java).setData(Uri.parse(uri))
            fragment.startActivityForResult(intent, REQUEST_LANDSCAPE_WIZARD)
        }
    }

    /** A location the app keeps becomes the selected one. */
    fun selectLocation(locationId: String) {
        backStack.putItem(YoBackStack.LocationSelectItem(locationId))
        showLocation(locationId)
    }

    private fun showLocation(locationId: String) {
        model.currentLocation.id = locationId
        val manager = YoModel.locationManager
        if (manager.find(locationId) != null && manager.locations.current().selectedId != locationId) manager.selectLocation(locationId)
        updateStatus()
    }

    /** Back returns to the location selected before; false when there is none. */
    fun onBackPressed(): Boolean {
        // The top is the location shown; with none under it, back leaves the window.
        return backStack.popItem() && !backStack.isEmpty
    }

    fun setLandscape(landscapeId: String) {
        model.currentLocation.landscape = landscapeId
        updateStatus()
        threadController.post {
            val stage = stage ?: return@post
            removeLandscape()
            addLandscape(stage)
        }
    }

    fun setPlay(play: Boolean) {
        threadController.post { landscape?.setPlay(play) }
    }

    /** The organizer opens scrolled to the landscape; its pick comes back to MainFragment. */
    fun openLandscapeOrganizer(landscapeId: String, extras: Map<String, Any?>) {
        val intent = Intent(fragment.requireContext(), TvLandscapeOrganizerActivity::class.java)
        intent.putExtra(LandscapeOrganizerFragment.EXTRA_SCROLL_TO_LANDSCAPE, landscapeId)
        for ((key, value) in extras) {
            when (value) {
                is String -> intent.putExtra(key, value)
                is Boolean -> intent.putExtra(key, value)
                is Map<*, *> -> intent.putExtra(key, HashMap(value) as Serializable)
            }
        }
        p("MainWindow", "openLandscapeOrganizer: $landscapeId, $extras")
        fragment.startActivityForResult(intent, REQUEST_LANDSCAPE_ORGANIZER)
    }

    fun dispose() {
        YoModel.saveWatcher.onSaveFinish.remove(onSaveFinish)
        removeLandscape()
        renderer.dispose()
    }

    /** On the GL thread, once: the stage with the current landscape on it. */
    private fun buildStage(renderer: rs.lib.mp.pixi.PixiRenderer): Stage {
        val stage = Stage()
        this.stage = stage
        renderer.getTicker().onTick.add { delta -> landscape?.tick(delta) }
        addLandscape(stage)
        return stage
    }

    private fun addLandscape(stage: Stage) {
        val id = model.currentLocation.landscape ?: return
        val landscape = NativeLandscapeRepository.create(id) ?: return
        landscape.renderer = renderer
        applyContext(landscape)
        landscape.start(stage, glSurfaceView.width.toFloat())
        landscape.setPlay(true)
        this.landscape = landscape
    }

    private fun removeLandscape() {
        landscape?.dispose()
        landscape = null
    }

    /** The season of the moment shown at the location's latitude, and the rain of the user's report while it is kept. */
    private fun updateContext() {
        val gmt = if (model.isLive || TimeUtil.isNaN(model.date)) TimeUtil.getNowGmt() else model.date
        seasonId = SeasonInfo.getSeasonId(gmt, model.currentLocation.id?.let { YoModel.locationManager.find(it)?.latitude } ?: 0.0)
        val report = ReportWeatherSettings.store
        rain = report.weatherId?.takeUnless { report.isExpired() }?.let { RAIN[it] ?: 0f }
        threadController.post { landscape?.let { applyContext(it) } }
    }

    private fun applyContext(landscape: NativeLandscape) {
        landscape.context.setSeasonId(seasonId)
        landscape.context.weather.rain.value = rain
    }

    private fun updateStatus() {
        val location = model.currentLocation.id?.let { YoModel.locationManager.find(it)?.name ?: it } ?: "no location"
        val moment = if (model.isLive) "live" else listOf(model.date to "yyyy-MM-dd", model.time to "HH:mm")
            .filter { !TimeUtil.isNaN(it.first) }
            .joinToString(" ") { SimpleDateFormat(it.second, Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }.format(it.first) }
        statusView.text = "$location\n${model.currentLocation.landscape}\n$moment"
        // The landscape's context follows the location and moment the status shows.
        updateContext()
    }

    companion object {
        const val REQUEST_LANDSCAPE_ORGANIZER = 1
        const val REQUEST_LANDSCAPE_WIZARD = 2
        // Rain of the report's weather ids; the others rain 0.
        private val RAIN = mapOf("rain" to 0.5f, "thunderstorm" to 1f, "snowAndRain" to 0.3f)
    }
}
