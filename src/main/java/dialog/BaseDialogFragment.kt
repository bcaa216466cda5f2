/*
 * Dialog fragments build their dialog in createDialog, which the final onCreateDialog simply
 * forwards to.
 */
package dialog

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

abstract class BaseDialogFragment : DialogFragment() {
    abstract fun createDialog(savedInstanceState: Bundle?): Dialog

    final override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = createDialog(savedInstanceState)
}
