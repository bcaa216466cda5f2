/*
 * Builds landscape server thumbnail URLs from the configured domain and a short id.
 */
package yo.lib.mp.model.landscape

import server.ServerConfig

object LandscapeServer {
    fun resolvePhotoThumbnailUrl(shortId: String): String? = "http://landscape." + ServerConfig.getDomain() + "/l/" + shortId + "/thumbnail.jpg"
}
