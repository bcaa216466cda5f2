// Stand-in for the maker's rs.lib.mp.pixi.TrackLine: the line an object leaves behind; not drawn.
package rs.lib.mp.pixi

/** A line that follows a moving object; the projector maps world points to the screen. */
class TrackLine(val projector: Any?, val target: Container) : DisplayObject() {
    var color = 0
    private var thickness = 1f

    fun setThickness(t: Float) {
        thickness = t
    }
}
