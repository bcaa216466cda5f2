package camera

class Camera3d {
    var x = 0f
    var y = 0f
    var z = 0f
    var near = 0f
    var far = 0f
    private var flipped = false

    /** A flipped camera shows the village mirrored. */
    fun setFlipped(b: Boolean) {
        flipped = b
    }

    fun isFlipped() = flipped
}
