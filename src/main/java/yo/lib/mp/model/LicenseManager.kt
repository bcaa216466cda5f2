package yo.lib.mp.model

import rs.core.p
import yo.lib.mp.model.billing.BillingModel

/** The licence: unlimited only when the billing service reports the purchase. */
class LicenseManager {
    var billingModel: BillingModel? = null

    val isUnlimited: Boolean
        get() = billingModel?.isUnlimitedPurchased == true

    fun start() {
        p("LicenseManager.start(), unlimited=$isUnlimited")
    }

    fun afterOptionsLoaded() {
        p("LicenseManager.afterOptionsLoaded(), unlimited=$isUnlimited")
    }
}
