package screen

import android.app.Activity
import android.view.View
import android.widget.TextView
import i18n.Localization
import util.ViewUtils
import viewmodel.AlertItem

object AlertCardBinder {
    /** The card's title and body, each hidden when the alert has none. */
    fun bind(card: View, item: AlertItem) {
        bindText(card.findViewById(R.id.alert_title), item.alert.title())
        bindText(card.findViewById(R.id.body), item.alert.body())
    }

    private fun bindText(view: TextView, text: String?) {
        ViewUtils.setVisible(view, text != null)
        view.text = text ?: ""
    }
}

object AlertUiHelper {
    /** The status line: loading while there is no report, hidden when alerts came. */
    fun showStatus(activity: Activity, status: String?) {
        val view = activity.findViewById<TextView>(R.id.status)
        view.text = when (status) {
            null -> Localization.translate("Loading...")
            "none" -> Localization.translate("No weather alerts")
            "error" -> Localization.translate("Error")
            else -> ""
        }
        ViewUtils.setVisible(view, status != "ok")
    }
}
