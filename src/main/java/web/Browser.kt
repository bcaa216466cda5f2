/*
 * Opens a URI in any activity that handles ACTION_VIEW. When there is none, it logs the failure
 * and returns without throwing.
 */
package web

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import rs.core.log

object Browser {
    fun open(context: Activity, uri: Uri) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            log("Browser", "no browser for $uri")
        }
    }
}
