// Stand-in for the maker's rs.lib.mp.ui.ListItem: a list row's id, name and summary.
package rs.lib.mp.ui

class ListItem(val id: String, val name: String) {
    private var summary: String? = null

    fun setSummary(s: String?) {
        summary = s
    }

    fun getSummary(): String? = summary
}
