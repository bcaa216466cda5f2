/*
 * Turns a landscape link into LandscapeLinkInfo. The comment comes from the fragment, the domain
 * from the authority, and the url from scheme, authority and path only, so any query and fragment
 * are dropped. A non-numeric last segment makes the url a native id.
 */
package app.main

import android.net.Uri

/**
 * Parses a landscape URL into its landscape id, comment id and domain.
 */
internal object LandscapeUrlParser {
    /** Native landscape ids are this prefix and the landscape's name. */
    const val NATIVE_ID_PREFIX = "com.yowindow."

    @JvmStatic
    fun parse(url: String): LandscapeLinkInfo {
        return parseLandscapeUrl(url)
    }

    private fun parseLandscapeUrl(url: String): LandscapeLinkInfo {
        val uri: Uri = Uri.parse(url)
        val linkInfo = LandscapeLinkInfo()

        // A link without a fragment throws IllegalStateException.
        linkInfo.comment = uri.fragment?.replace("commento-", "") ?: throw IllegalStateException("Required value was null.")

        // The domain is the authority with "landscape." removed.
        linkInfo.domain = uri.authority?.replace("landscape.", "") ?: throw IllegalStateException("Required value was null.")

        val builder: Uri.Builder = Uri.Builder()
        builder.scheme(uri.scheme)
        builder.authority(uri.authority)
        builder.path(uri.path)

        val cleanUri = builder.build()
        linkInfo.url = cleanUri.toString()

        val lastSegment = cleanUri.lastPathSegment
                ?: throw IllegalStateException("Required value was null.")
        // A numeric last segment keeps the cleaned URL. Any other segment, for example "ocean",
        // becomes "com.yowindow.ocean".
        try {
            lastSegment.toInt()
        } catch (e: NumberFormatException) {
            linkInfo.url = NATIVE_ID_PREFIX + lastSegment
        }

        return linkInfo
    }
}
