/*
 * Offers the locator for the remote-config defaults XML resource and opens the app's store rating
 * page from an activity.
 */
package yo.lib.mp.model

import platform.XmlLocator
import platform.XmlResourceLocator

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

import runtime.AppContextHolder

import yo.lib.mp.model.mp.R

object YoModelHelper {
    /**
     * Built on first access to this object, so the application context must already be available
     * by then.
     */
    val remoteConfigDefaultsXmlLocator: XmlLocator = XmlResourceLocator(AppContextHolder.appContext(), R.xml.remote_config_defaults)

    fun initNetworking() {}
    /**
     * Opens the URL from StoreUtil through a view intent; if no activity can handle it, it retries
     * with a fixed store web address, and a second ActivityNotFoundException reaches the caller.
     */
    @JvmStatic
    fun openStoreRatePage(activity: Activity) {
        val url = StoreUtil.getProductRatePageUrl()
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            intent.data = Uri.parse("https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free")
            activity.startActivity(intent)
        }
    }
}
