// Stand-in for the maker's rs.lib.mp.ui.UiText: a text line of a scene's UI, not drawn.
package rs.lib.mp.ui

class UiText(val name: String) {
    var text = ""
}
