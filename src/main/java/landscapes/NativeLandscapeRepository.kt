package landscapes

import app.main.LandscapeUrlParser
import nativeland.NativeLandscape
import village2.VillageLandscape

/** The landscapes built into the app. */
object NativeLandscapeRepository {
    val VILLAGE_ID = LandscapeUrlParser.NATIVE_ID_PREFIX + "village"

    val ids = listOf(VILLAGE_ID)

    /** Thumbnails ship in the app's assets under the landscape's name. */
    fun getThumbnailUrl(landscapeId: String): String? {
        if (landscapeId !in ids) return null
        return "file:///android_asset/landscape/" + landscapeId.removePrefix(LandscapeUrlParser.NATIVE_ID_PREFIX) + "/thumbnail.png"
    }

    /** A new landscape for a native id; null for any other id. */
    fun create(landscapeId: String): NativeLandscape? = when (landscapeId) {
        VILLAGE_ID -> VillageLandscape()
        else -> null
    }
}
