// Stand-in for the maker's rs.core.file.UriUtil: tells the app's own uris from the user's files.
package rs.core.file

import android.net.Uri

object UriUtil {
    /** Uris into the app's own package (assets and resources), not files a person opens. */
    fun isAppUri(url: String): Boolean {
        val uri = Uri.parse(url)
        return uri.scheme == "android.resource" || (uri.scheme == "file" && uri.path?.startsWith("/android_asset/") == true)
    }
}
