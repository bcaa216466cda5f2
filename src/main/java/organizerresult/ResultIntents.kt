/*
 * Stores and reads the organizer result as a single string extra, so only the landscape id
 * survives the round trip.
 */
package organizerresult

import android.content.Intent
import yo.lib.mp.model.ui.LandscapeOrganizerResult

/** The organizer's result in a result intent's extras. */
object ResultIntents {
    private const val EXTRA_LANDSCAPE_ID = "landscape_id"

    fun putResult(result: LandscapeOrganizerResult, intent: Intent) {
        intent.putExtra(EXTRA_LANDSCAPE_ID, result.landscapeId)
    }

    /**
     * A null intent or a missing extra gives a null result.
     */
    fun getResult(intent: Intent?): LandscapeOrganizerResult? =
        intent?.getStringExtra(EXTRA_LANDSCAPE_ID)?.let { LandscapeOrganizerResult(it) }
}
