/*
 * Supplies a factory that creates view models through their no-argument constructors.
 */
package yo.host.ui.landscape

import androidx.lifecycle.ViewModelProvider

object OrganizerViewModelFactory {
    fun create(): ViewModelProvider.Factory = ViewModelProvider.NewInstanceFactory()
}
