/*
 * Hidden views use GONE, so they take no layout space.
 */
package util

import android.view.View

object ViewUtils {
    fun setVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
