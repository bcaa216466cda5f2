package math

class Interval(var start: Float, var end: Float) {
    /** Widens both ends by delta; a negative delta narrows it. */
    fun extend(delta: Float) {
        start -= delta
        end += delta
    }
}
