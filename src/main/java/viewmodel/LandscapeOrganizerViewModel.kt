package viewmodel

import androidx.lifecycle.ViewModel
import yo.lib.mp.model.ui.LandscapeOrganizerResult

/**
 * Outlives the organizer activity's recreation: the last observer gets the pick, also one made
 * before it observed.
 */
class LandscapeOrganizerViewModel : ViewModel() {
    private var observer: ((LandscapeOrganizerResult) -> Unit)? = null
    private var result: LandscapeOrganizerResult? = null

    fun observeResult(callback: (LandscapeOrganizerResult) -> Unit) {
        observer = callback
        result?.let(callback)
    }

    fun select(landscapeId: String) {
        val result = LandscapeOrganizerResult(landscapeId)
        this.result = result
        observer?.invoke(result)
    }
}
