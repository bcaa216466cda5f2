package yo.lib.mp.model.billing

import app.Core
import rs.core.p
import yo.lib.mp.model.YoModel

/** The platform's billing service: tells which products the user has bought. */
interface BillingService {
    fun queryPurchases(callback: (List<String>) -> Unit)
}

fun interface BillingServiceFactory {
    fun create(): BillingService
}

/** What the user has bought, as the billing service last said. */
class BillingModel {
    var purchases: List<String> = emptyList()

    val isUnlimitedPurchased: Boolean
        get() = UNLIMITED in purchases

    companion object {
        const val UNLIMITED = "unlimited"
    }
}

class BillingController {
    fun start() {
        val service = checkNotNull(YoModel.billingServiceFactory).create()
        Core.isBillingRunning = true
        service.queryPurchases { purchases ->
            p("BillingController: purchases=$purchases")
            YoModel.billingModel.purchases = purchases
        }
    }
}
