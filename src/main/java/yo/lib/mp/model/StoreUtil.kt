package yo.lib.mp.model

import runtime.AppContextHolder

object StoreUtil {
    /** The store app's page of this app. */
    fun getProductRatePageUrl(): String = "market://details?id=" + AppContextHolder.appContext().packageName
}
