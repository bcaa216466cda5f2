/*
 * Reads the photo bytes from the intent's data URI, builds a wizard with a fresh "author:" id, and
 * shows its root. Whenever the wizard finishes, the activity closes. Only a completed wizard sets
 * RESULT_OK with the id, so leaving or failing keeps the default result.
 */
package yo.lib.mp.window.edit

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import imaging.EncodedImage
import rs.core.log
import java.util.UUID

/** Runs the new-landscape wizard on the photo in the intent's data; answers the new landscape's id. */
class LandscapeWizardActivity : Activity() {
    lateinit var wizard: LandscapeWizard
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // checkNotNull throws IllegalStateException when the intent has no data.
        val uri = checkNotNull(intent.data) { "No photo" }
        val bytes = checkNotNull(contentResolver.openInputStream(uri)).use { it.readBytes() }
        val id = "author:" + UUID.randomUUID()
        wizard = LandscapeWizard(this, id, EncodedImage(bytes, -1, -1))
        wizard.onFinish = { e ->
            log("LandscapeWizardActivity: finished, error=$e, complete=${wizard.isComplete}")
            if (wizard.isComplete) setResult(RESULT_OK, Intent().putExtra(EXTRA_LANDSCAPE_ID, id))
            finish()
        }
        setContentView(wizard.root)
        wizard.start()
    }

    companion object {
        const val EXTRA_LANDSCAPE_ID = "landscapeId"
    }
}
