/*
 * Shows a guide as an alert dialog over the fragment's activity and records in the settings that a
 * guide has been seen.
 */
package yo.activity.guide

import android.app.Dialog
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import app.Core
import rs.core.p
import yo.app.R

/** Shows guides over the fragment's screen as dialogs. */
class AndroidGuideController(private val fragment: Fragment) {
    private var dialog: Dialog? = null
    private var current: Guide? = null

    fun startGuide(guide: Guide) {
        // Once the shown flag is stored, only a forced guide gets past this check.
        if (!guide.isForced() && Core.settings.getValue(SHOWN_KEY) == true) return
        // While a guide's dialog is showing, a new guide that is not restartable is dropped. A
        // restartable one closes the old dialog first.
        if (current != null && dialog?.isShowing == true) {
            if (!guide.isRestartable()) return
            dialog?.dismiss()
        }
        p("AndroidGuideController", "startGuide: test=${guide.isTestRun}, forced=${guide.isForced()}")
        current = guide
        dialog = AlertDialog.Builder(fragment.requireActivity())
            .setTitle(R.string.guide_title)
            .setMessage(R.string.guide_text)
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener { if (current === guide) current = null }
            .show()
        // A test run shows the dialog but stores nothing, so later guides that are not forced
        // still appear.
        if (!guide.isTestRun) Core.settings.setValue(SHOWN_KEY, true)
    }

    companion object {
        private const val SHOWN_KEY = "guideShown"
    }
}
