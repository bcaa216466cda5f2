// Stand-in for the maker's rs.lib.mp.ui.ViewModel: a screen's state, disposed with its view.
package rs.lib.mp.ui

open class ViewModel {
    fun dispose() = onDispose()

    protected open fun onDispose() {}
}
