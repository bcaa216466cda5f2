/*
 * show() builds a view model and gives it the landscape, photo, optional mask and callback, then
 * adds a SkyCutoutView to the container and attaches the model. The model's onFinish undoes all of
 * this in reverse: detach, remove the view, dispose, and clear view. SkyCutoutView recomputes its
 * status line, mask image and button states in update(), which runs whenever an inference task
 * starts or finishes and whenever the last error changes.
 */
package yo.lib.mp.window.edit

import android.content.Context
import android.graphics.BitmapFactory
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import cutout.SkyCutout
import i18n.translate
import imaging.EncodedImage
import rs.core.task.Task

/** Shows the sky cut-out screen over the window and hands the user's choice to the callback. */
class SkyCutoutController(private val container: ViewGroup) {
    var view: SkyCutoutView? = null
        private set

    fun show(landscapeId: String, photo: EncodedImage, mask: EncodedImage?, callback: (SkyCutout.Action, EncodedImage?) -> Unit) {
        val viewModel = SkyCutoutViewModel()
        // Must come before the view is built, because SkyCutoutView reads the model's title,
        // header, message and disclaimer in its init.
        viewModel.beforeOpenView(landscapeId, photo, mask, callback)
        val v = SkyCutoutView(container.context, viewModel)
        viewModel.onFinish = {
            viewModel.detach()
            container.removeView(v)
            viewModel.dispose()
            view = null
        }
        container.addView(v)
        view = v
        // Attached only after the view is added and subscribed, so the model's first signals
        // already reach update().
        viewModel.attach()
        v.update()
    }
}

/** The view model's texts, the wait or error line, the mask found, and Done / Skip / Back / Retry. */
class SkyCutoutView(context: Context, private val viewModel: SkyCutoutViewModel) : LinearLayout(context) {
    val status = TextView(context)
    val maskImage = ImageView(context)
    val doneButton = button(translate("Done")) { viewModel.done() }
    val skipButton = button(translate("Skip")) { viewModel.onSkip() }
    val backButton = button(translate("Back")) { viewModel.goBack() }
    val retryButton = button(translate("Retry")) { viewModel.retry() }

    init {
        orientation = VERTICAL
        for (text in listOf(viewModel.title, viewModel.header, viewModel.message, viewModel.disclaimer)) {
            addView(TextView(context).apply { this.text = text })
        }
        addView(status)
        addView(maskImage)
        listOf(doneButton, skipButton, backButton, retryButton).forEach { addView(it) }
        // Subscribes to each new task's finish so that the wait line clears when that task ends.
        viewModel.onInferenceTaskStart.add { task ->
            (task as Task).onFinishSignal.add { update() }
            update()
        }
        viewModel.lastTaskError.onChange.add { update() }
    }

    private fun button(text: String, onClick: () -> Unit) = Button(context).apply {
        this.text = text
        setOnClickListener { onClick() }
    }

    fun update() {
        val error = viewModel.lastTaskError.value
        // An error outranks a running task. With both present, the line shows "Error: ..." and
        // Retry is visible.
        status.text = when {
            error != null -> translate("Error") + ": " + error
            viewModel.inferenceTask != null -> viewModel.waitMessage
            else -> ""
        }
        retryButton.visibility = if (error != null) View.VISIBLE else View.GONE
        val mask = viewModel.currentMask
        maskImage.setImageBitmap(mask?.let { BitmapFactory.decodeByteArray(it.getBytes(), 0, it.getBytes().size) })
        // Done is enabled only once a mask exists.
        doneButton.isEnabled = mask != null
    }
}
