package yo.lib.mp.model.landscape

import android.net.Uri
import app.main.LandscapeUrlParser

class LandscapeInfo {
    companion object {
        /** A landscape of the landscape server: http://landscape.<domain>/l/<short id>. */
        fun isRemote(landscapeId: String): Boolean {
            val uri = Uri.parse(landscapeId)
            return (uri.scheme == "http" || uri.scheme == "https") && uri.host?.startsWith("landscape.") == true && uri.path?.startsWith("/l/") == true
        }

        fun isNative(landscapeId: String) = landscapeId.startsWith(LandscapeUrlParser.NATIVE_ID_PREFIX)
    }
}
