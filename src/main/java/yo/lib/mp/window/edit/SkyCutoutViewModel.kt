/*
 * Holds the state behind the sky cutout view: the photo, the current mask and the callback set by
 * beforeOpenView. When attached without a mask, it sends the photo bytes to a server inference
 * task. Errors are kept in lastTaskError and an auto repeater retries through the task's retry
 * handler, while a finish clears the error and takes the returned bytes, if any, as the current
 * mask. The skip, done and back choices each report an action and a mask to the callback and then
 * run finish(), which marks the model finished and calls onFinish. It also supplies the translated
 * texts for the view.
 */
package yo.lib.mp.window.edit

import cutout.SkyCutout

import i18n.translate

import imaging.EncodedImage

import rs.core.logTagged
import rs.core.event.Event
import rs.core.event.ObservableValue
import rs.core.event.Signal
import rs.core.task.TaskEvent

import rs.lib.mp.ui.ViewModel

import timer.AutoRepeater

import yo.lib.mp.model.server.ml.SkyMaskInferenceServerTask

open class SkyCutoutViewModel() : ViewModel() {

    companion object {
        const val MAX_INFERENCE_PHOTO_SIZE = 1920
    }

    val originalPhotoImageId = "paris"

    val resultMp4VideoName = "paris_scroll"

    lateinit var photo: EncodedImage
        private set

    var currentMask: EncodedImage? = null

    lateinit var landscapeId: String

    val onInferenceTaskStart = Signal()
    var lastTaskError = ObservableValue<Any?>(null)
    var inferenceTask: SkyMaskInferenceServerTask? = null
    var lastTaskEvent: TaskEvent? = null

    /**
     * Called when everything is complete
     */
    var onFinish: (() -> Unit)? = null
    var isFinished = false

    var onChange: (() -> Unit)? = null

    var autoRepeater: AutoRepeater? = null

    /**
     * The callback is lateinit, so invoking callback before beforeOpenView has run throws.
     */
    protected lateinit var _callback: (SkyCutout.Action, EncodedImage?) -> Unit
    val callback: (SkyCutout.Action, EncodedImage?) -> Unit
        get() = _callback


    open fun beforeOpenView(
        landscapeId: String,
        photo: EncodedImage,
        currentMask: EncodedImage?,
        callback: (SkyCutout.Action, EncodedImage?) -> Unit,
    ) {
        this.landscapeId = landscapeId

        this.photo = photo
        this.currentMask = currentMask
        _callback = callback
    }


    fun attach() {
        // A mask passed in is kept as it is, and no inference runs.
        if (currentMask == null) asyncLoadPhotoMask()
    }

    fun detach() {
        // After a finish, inferenceTask is null, so this only cancels a task that is still
        // running.
        inferenceTask?.cancel()
    }


    fun onSkip() {
        logTagged("AuthorLandscape.Wizard", "onSkip()")
        // Skipping reports DONE with a null mask, which NativeSkyCutoutPage handles by saving
        // without a new mask.
        callback(SkyCutout.Action.DONE, null)
        finish()
    }

    fun retry() {
        // This throws if no error has been recorded yet, because lastTaskEvent is set only in
        // onInferenceTaskError.
        checkNotNull(lastTaskEvent).getRetryHandler()?.retry(true, true)
    }

    fun done() {
        logTagged("AuthorLandscape.Wizard", "done(), mask=${currentMask}")
        callback(SkyCutout.Action.DONE, currentMask)
        finish()
    }


    fun goBack() {
        logTagged("AuthorLandscape.Wizard", "goBack()")
        callback(SkyCutout.Action.BACK, null)
        finish()
    }


    private fun asyncLoadPhotoMask() {
        logTagged("AuthorLandscape.Wizard", "asyncLoadPhotoMask")
        lastTaskEvent = null
        lastTaskError.setValue(null)

        // Any earlier repeater is disposed, so only one repeater can call retry().
        autoRepeater?.dispose()
        autoRepeater = AutoRepeater { retry() }

        val task = SkyMaskInferenceServerTask(photo.getBytes())
        inferenceTask = task
        // onInferenceTaskStart is dispatched only for the first start of this task.
        task.onStartSignal.once {
            onInferenceTaskStart.dispatch(task)
        }
        task.onErrorSignal.add(this::onInferenceTaskError)
        task.onFinishSignal.add(this::onInferenceTaskFinish)
        task.start()
    }

    private fun onInferenceTaskError(e: Event?) {
        val event = e as TaskEvent
        // The event is consumed and kept so that retry() can reach its retry handler; the repeater
        // then schedules that retry.
        event.consume()
        lastTaskEvent = event
        lastTaskError.setValue(event.getTask().error)
        autoRepeater?.start()
    }

    private fun onInferenceTaskFinish(e: Event?) {
        val task = (e as TaskEvent).getTask() as SkyMaskInferenceServerTask
        logTagged("AuthorLandscape.Wizard", "onInferenceTaskFinish: ok=${task.isSuccess}")
        lastTaskError.setValue(null)
        task.onErrorSignal.remove(this::onInferenceTaskError)
        task.onFinishSignal.remove(this::onInferenceTaskFinish)
        inferenceTask = null
        // The repeater is stopped here, not disposed; the next asyncLoadPhotoMask disposes it.
        autoRepeater?.stop()

        // A finish with no mask bytes leaves currentMask null, so done() then reports no mask.
        if (task.maskByteArray != null) {
            currentMask = EncodedImage(task.maskByteArray!!, -1, -1)
        } else {
            currentMask = null
        }
    }

    protected override fun onDispose() {
    }


    val title: String
        get() = translate("New landscape") + " - " + translate("Sky")

    val header: String
        get() = translate("Do you want the sky to reflect the weather?")

    val message: String
        get() = translate("YoWindow will cut out the sky from the picture to display the actual weather instead")

    val disclaimer: String
        get() = translate("Your photo will be sent to YoWindow server to detect the sky.") + " " + translate("The photo will NOT be kept on the server.")

    val waitMessage: String
        get() = translate("Detecting the sky on the image") + "..."

    protected open fun finish() {
        // isFinished is set before onFinish runs, so the listener already sees the model as
        // finished.
        isFinished = true
        logTagged("AuthorLandscape.Wizard", "finish()")
        onFinish?.invoke()
    }
}
