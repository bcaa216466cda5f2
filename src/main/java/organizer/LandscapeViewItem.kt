package organizer

/** A landscape row of the organizer; a transient one is shown but not kept in its category. */
class LandscapeViewItem(val category: String, val landscapeId: String) {
    private var transient = false
    var shortId: String = landscapeId
    var thumbnailUrl: String? = null

    fun isTransient() = transient

    fun setTransient(value: Boolean) {
        transient = value
    }
}
