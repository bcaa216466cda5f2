/*
 * Builds one FrameLayout holding the landscape nest, a message label, the page screen and a wait
 * view, registers a LandscapeInfo for the id, and then moves through an ordered page list with
 * next(). Pages report back through onPageDone or finish, and onBackAction steps back by one page.
 * Saving takes two calls: requestPendingSaveTask creates or reuses one queued LandscapeSaveTask,
 * and checkNextDiskOperation starts it. LandscapeNest shows the photo, and its PanController maps
 * touches onto the image's translation and scale, which are written into the manifest only in
 * "manifest" mode.
 */
package yo.lib.mp.window.edit

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import i18n.translate
import imaging.EncodedImage
import rs.core.RsError
import rs.core.event.Signal
import rs.core.log
import rs.core.task.ManualTask
import rs.core.task.Task
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/**
 * The new-landscape wizard: makes landscape [landscapeId] from a photo, runs the sky cut-out page,
 * then the pan page, and keeps the landscape (photo, mask, manifest) in the app's files.
 */
class LandscapeWizard(context: Context, private val landscapeId: String, val photoJpg: EncodedImage?) {
    val root = FrameLayout(context)
    val landscapeNest = LandscapeNest(context)
    val screen = WizardScreen(context, this)
    val messageLabel = UiBox(TextView(context))
    val win = WizardWindow(root)
    /**
     * Read only when the save task is built, so a mask set after requestPendingSaveTask is missing
     * from that queued save.
     */
    var maskPng: EncodedImage? = null
    /** Stands while the landscape is being opened; the wait view shows until it is done. */
    var waitScreenManualTask: ManualTask? = null
    /** Called with null when the wizard completes or is left from its first page, with the error when it fails. */
    var onFinish: ((RsError?) -> Unit)? = null
    /** Every page was done. */
    var isComplete = false
        private set
    private val waitView = TextView(context).apply { text = translate("Please wait..."); visibility = View.GONE }
    /**
     * next() runs the pages in the order of this list.
     */
    private val pages = listOf(NativeSkyCutoutPage(), PanPage())
    /**
     * Starts at -1 so the first next() lands on page 0; finish() sets it to pages.size, which
     * leaves no current page.
     */
    private var index = -1
    /**
     * At most one queued save: repeated requests return the same task until checkNextDiskOperation
     * takes it.
     */
    private var pendingSave: LandscapeSaveTask? = null

    init {
        // Later children draw on top, so the wait view covers everything and the screen covers the
        // nest.
        root.addView(landscapeNest)
        root.addView(messageLabel.view)
        root.addView(screen.view)
        root.addView(waitView)
        // Registered here so that the LandscapeInfoCollection.get(landscapeId) calls in saving and
        // openLandscape can find it.
        LandscapeInfoCollection.add(LandscapeInfo(landscapeId))
    }

    fun start() = next()

    fun requireLandscapeId() = landscapeId

    /**
     * Null while the index is -1 or at or past the end of the list.
     */
    val currentPage: WizardPage?
        get() = pages.getOrNull(index)

    private fun next() {
        index++
        val page = currentPage
        // Past the last page: with two pages, the third next() makes index 2, and the wizard
        // completes.
        if (page == null) {
            isComplete = true
            return finish(null)
        }
        // The title/Back/Next bar is visible only on GlPage pages.
        screen.view.visibility = if (page is GlPage) View.VISIBLE else View.GONE
        page.start(this)
    }

    internal fun onPageDone() = next()

    /**
     * Leaving from page 0 ends the wizard without completing it.
     */
    fun onBackAction() {
        currentPage?.stop()
        if (index == 0) return finish(null)
        // The -2 is offset by the ++ in next(). For example, index 1 goes to -1, and next() then
        // restarts page 0.
        index -= 2
        next()
    }

    internal fun finish(e: RsError?) {
        log("LandscapeWizard.finish($e)")
        // stop() returns early on a page that is not running, so a page that already stopped
        // itself in finish(e) is not stopped twice.
        currentPage?.stop()
        // With no current page, the screen's Next button (host.currentPage?.done()) has no effect.
        index = pages.size
        onFinish?.invoke(e)
    }

    /** The save that the next checkNextDiskOperation() runs. */
    fun requestPendingSaveTask() = pendingSave ?: LandscapeSaveTask(LandscapeInfoCollection.get(landscapeId), photoJpg, maskPng).also { pendingSave = it }

    fun checkNextDiskOperation() {
        val task = pendingSave ?: return
        // Cleared before starting, so a request made during the write builds a fresh task with the
        // maskPng of that moment.
        pendingSave = null
        task.start()
    }

    fun requestSave() {
        requestPendingSaveTask()
        checkNextDiskOperation()
    }

    /** Shows the saved landscape again, behind a wait view that the caller takes down. */
    fun openLandscape(callback: (RsError?) -> Unit) {
        // The ManualTask is started and left running. The caller ends it through
        // waitScreenManualTask, and its finish hides the wait view.
        val info = LandscapeInfoCollection.get(landscapeId)
        val task = ManualTask()
        waitScreenManualTask = task
        waitView.visibility = View.VISIBLE
        task.onFinishSignal.add { waitView.visibility = View.GONE }
        task.start()
        // Posted so the wait view can show before the file is read.
        Handler(Looper.getMainLooper()).post {
            val photo = info.dir.resolve(PHOTO)
            // Without a saved photo the nest is not opened and reloadPending keeps its value.
            if (!photo.exists()) return@post callback(RsError("Landscape $landscapeId is not saved"))
            landscapeNest.open(info, photo.readBytes())
            info.reloadPending = false
            callback(null)
        }
    }

    companion object {
        /**
         * File names inside info.dir, shared by LandscapeSaveTask and openLandscape.
         */
        const val PHOTO = "photo.jpg"
        const val MASK = "mask.png"
        const val MANIFEST = "manifest.json"
    }
}

/** Writes the landscape's photo, sky mask and manifest on the next turn of the main loop. */
class LandscapeSaveTask(private val info: LandscapeInfo, private val photo: EncodedImage?, mask: EncodedImage?) : Task() {
    /**
     * The bytes are taken when the task is built, not when it runs.
     */
    var maskPng: ByteArray? = mask?.getBytes()

    /**
     * The task is not done when doStart returns; done() comes from the posted block.
     */
    override fun isAsync() = true

    override fun doStart() {
        Handler(Looper.getMainLooper()).post {
            val dir = info.dir
            dir.mkdirs()
            // The photo and mask are written only when present, but the manifest is always
            // rewritten.
            photo?.let { dir.resolve(LandscapeWizard.PHOTO).writeBytes(it.getBytes()) }
            maskPng?.let { dir.resolve(LandscapeWizard.MASK).writeBytes(it) }
            dir.resolve(LandscapeWizard.MANIFEST).writeText(info.manifest.toJson())
            done()
        }
    }
}

/** A view that shows and hides; a label's text is its text field. */
class UiBox<V : View>(val view: V) {
    fun setVisible(b: Boolean) {
        view.visibility = if (b) View.VISIBLE else View.GONE
    }

    fun getTextField() = view
}

/** The window the wizard runs in. */
class WizardWindow(private val root: FrameLayout) {
    private val controller = SkyCutoutController(root)

    fun getSkyCutoutController() = controller
}

/** The landscape pages' frame: a title, Back (secondary controls) and Next (primary controls). */
class WizardScreen(context: Context, private val host: LandscapeWizard) {
    private val titleView = TextView(context)
    private val back = UiBox(Button(context).apply { text = translate("Back"); setOnClickListener { host.onBackAction() } })
    /**
     * done() does nothing for a page that is not running.
     */
    private val next = UiBox(Button(context).apply { text = translate("Next"); setOnClickListener { host.currentPage?.done() } })
    val view = LinearLayout(context).apply {
        addView(back.view)
        addView(titleView)
        addView(next.view)
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    fun refresh() {
        (host.currentPage as? GlPage)?.doLayout()
        view.requestLayout()
    }

    fun getPrimaryControls() = next

    fun getSecondaryControls() = back
}

/** The landscape on screen. In "manifest" mode a pan or zoom is written to the landscape's default view. */
class LandscapeNest(context: Context) : FrameLayout(context) {
    val image = ImageView(context)
    private val panController = PanController(this)
    private var info: LandscapeInfo? = null
    /**
     * Any mode other than "manifest" leaves pans and zooms out of the manifest.
     */
    private var mode = "info"
    var isInputEnabled = true
        private set

    init {
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun getPanController() = panController

    fun setInputEnabled(b: Boolean) {
        isInputEnabled = b
    }

    fun setMode(mode: String) {
        this.mode = mode
    }

    fun open(info: LandscapeInfo, photo: ByteArray) {
        this.info = info
        image.setImageBitmap(BitmapFactory.decodeByteArray(photo, 0, photo.size))
        val view = info.manifest.defaultView
        // The nest opens at the manifest's default view.
        panController.apply(view.panX, view.panY, view.scale)
    }

    internal fun onTransformed(x: Float, y: Float, scale: Float) {
        if (mode != "manifest") return
        // Before open() there is no info, so nothing is written.
        val manifest = info?.manifest ?: return
        manifest.modifySealed {
            manifest.defaultView.panX = x
            manifest.defaultView.panY = y
            manifest.defaultView.scale = scale
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // While panning is enabled, the controller consumes every touch. Otherwise touches reach
        // FrameLayout only while input is enabled.
        if (panController.isEnabled) return panController.onTouch(event)
        return isInputEnabled && super.onTouchEvent(event)
    }
}

/** Drags and pinch-zooms the landscape while enabled. */
class PanController(private val nest: LandscapeNest) {
    val onStateChange = Signal()
    val onTransformingChange = Signal()
    var isEnabled = false
        private set
    /**
     * Set on the first one-finger move and never cleared here, so onStateChange fires once.
     */
    private var panned = false
    private var transforming = false
    private var lastX = 0f
    private var lastY = 0f
    private val scaleDetector = ScaleGestureDetector(nest.context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Keeps the translation and multiplies the scale: 1.0 with a factor of 1.1 gives 1.1.
            apply(nest.image.translationX, nest.image.translationY, nest.image.scaleX * detector.scaleFactor)
            return true
        }
    })

    fun setEnabled(b: Boolean) {
        isEnabled = b
    }

    fun isPanned() = panned

    fun isTransforming() = transforming

    internal fun apply(x: Float, y: Float, scale: Float) {
        nest.image.translationX = x
        nest.image.translationY = y
        nest.image.scaleX = scale
        nest.image.scaleY = scale
    }

    internal fun onTouch(e: MotionEvent): Boolean {
        // Fed every event before the switch, so pinches work alongside drags.
        scaleDetector.onTouchEvent(e)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = e.x
                lastY = e.y
                setTransforming(true)
            }
            // A drag only follows a single finger; with two fingers, only the scale detector acts.
            MotionEvent.ACTION_MOVE -> if (e.pointerCount == 1) {
                // For example, a translation of 10, lastX 100 and e.x 130 give a new translationX
                // of 40.
                apply(nest.image.translationX + e.x - lastX, nest.image.translationY + e.y - lastY, nest.image.scaleX)
                lastX = e.x
                lastY = e.y
                if (!panned) {
                    panned = true
                    onStateChange.dispatch(this)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // The final transform is handed to the nest only when the gesture ends.
                nest.onTransformed(nest.image.translationX, nest.image.translationY, nest.image.scaleX)
                setTransforming(false)
            }
        }
        // Returning true keeps the rest of the gesture coming here.
        return true
    }

    private fun setTransforming(b: Boolean) {
        transforming = b
        onTransformingChange.dispatch(this)
    }
}
