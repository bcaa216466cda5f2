/*
 * Hosts a LandscapeOrganizerFragment built from the launching intent's extras, and hands the
 * organizer's outcome back to the caller. Result observation starts in one of two places: at
 * creation if the container already holds a fragment, or otherwise once a new fragment fires its
 * ready callback. Either way, the activity-scoped view model's result is packed into a RESULT_OK
 * intent and the activity finishes.
 */
package yo.tv.landscapes

import access.ActivityAccess
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import base.SingleFragmentActivity
import organizer.LandscapeOrganizerFragment
import organizerresult.ResultIntents
import rs.core.event.Listeners
import rs.core.log
import viewmodel.LandscapeOrganizerViewModel
import yo.app.R
import yo.host.ui.landscape.OrganizerViewModelFactory
import yo.lib.mp.model.ui.LandscapeOrganizerResult

class TvLandscapeOrganizerActivity : SingleFragmentActivity(
    ActivityAccess.defaultAccess,
    R.id.fragment_container,
) {
    override fun doCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.tv_landscape_organizer_activity)
        log("TvLandscapeOrganizerActivity", "doCreate: $intent")
        // An existing fragment, as after recreation, never got the ready listener that
        // createFragment adds, so observation has to start here instead.
        if (supportFragmentManager.findFragmentById(R.id.fragment_container) != null) {
            observeOrganizerResult()
        }
    }

    override fun createFragment(savedInstanceState: Bundle?): LandscapeOrganizerFragment {
        return LandscapeOrganizerFragment().apply {
            arguments = intent.extras
            onReadyCallback.addListener(Listeners.create { fragment -> onFragmentReady(fragment) })
        }
    }

    private fun onFragmentReady(fragment: Fragment) {
        observeOrganizerResult()
    }

    private fun observeOrganizerResult() {
        // The provider is scoped to this activity, so it returns the same view model instance
        // across configuration changes instead of a fresh one.
        val viewModel = ViewModelProvider(this, OrganizerViewModelFactory.create()).get(LandscapeOrganizerViewModel::class.java)
        viewModel.observeResult { result -> returnResult(result) }
    }

    private fun returnResult(result: LandscapeOrganizerResult) {
        val data = Intent()
        ResultIntents.putResult(result, data)
        setResult(Activity.RESULT_OK, data)
        finish()
    }
}
