package cutout

object SkyCutout {
    /** How the user left the sky cut-out screen. */
    enum class Action { BACK, DONE }
}
