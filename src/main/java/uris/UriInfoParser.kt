package uris

import android.net.Uri

/** What a uri holds: a landscape file or a photo to make a landscape of. */
class UriInfo(private val landscape: Boolean, private val photo: Boolean) {
    fun isLandscape() = landscape

    fun isPhoto() = photo
}

object UriInfoParser {
    private val PHOTO_EXTENSIONS = setOf("jpg", "jpeg", "png", "webp")

    /** Known by the file extension of its last segment; null when it is neither kind. */
    fun parse(uri: String): UriInfo? {
        val extension = Uri.parse(uri).lastPathSegment?.substringAfterLast('.', "")?.lowercase() ?: return null
        return when {
            extension == "yla" -> UriInfo(landscape = true, photo = false)
            extension in PHOTO_EXTENSIONS -> UriInfo(landscape = false, photo = true)
            else -> null
        }
    }
}
