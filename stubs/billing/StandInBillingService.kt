// Stand-in for the platform's billing service: answers that nothing is bought.
package billing

import yo.lib.mp.model.billing.BillingService

class StandInBillingService : BillingService {
    override fun queryPurchases(callback: (List<String>) -> Unit) = callback(emptyList())
}
