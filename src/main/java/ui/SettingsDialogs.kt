/*
 * Shows the settings screens' dialogs with translated button labels and starts the purchase query.
 * Each button calls back only the handler given for it.
 */
package ui

import android.app.Activity
import android.app.AlertDialog
import i18n.Localization
import yo.lib.mp.model.YoModel

object SettingsDialogs {
    /**
     * Three ways out: OK runs onPositive, Cancel onNegative and Close onNeutral; leaving by back
     * or an outside tap calls none of them.
     */
    fun showChoice(activity: Activity, message: String, onPositive: () -> Unit, onNegative: () -> Unit, onNeutral: () -> Unit) {
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(Localization.translate("OK")) { _, _ -> onPositive() }
            .setNegativeButton(Localization.translate("Cancel")) { _, _ -> onNegative() }
            .setNeutralButton(Localization.translate("Close")) { _, _ -> onNeutral() }
            .show()
    }

    fun showMessage(activity: Activity, message: String, onOk: () -> Unit) {
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(Localization.translate("OK")) { _, _ -> onOk() }
            .show()
    }

    /**
     * The purchase path goes through the billing service; what it answers becomes the licence, which
     * the screen reads again when it starts.
     */
    fun openUpgrade(activity: Activity) {
        val factory = YoModel.billingServiceFactory
        // Without a billing factory the user only sees a note, and nothing is queried.
        if (factory == null) {
            showMessage(activity, Localization.translate("Purchases are not available")) {}
            return
        }
        factory.create().queryPurchases { YoModel.billingModel.purchases = it }
    }
}
