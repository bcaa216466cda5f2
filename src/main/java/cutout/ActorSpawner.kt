package cutout

object ActorSpawner {
    /** How the user left the sky cut-out screen. */
    enum class Action { BACK, DONE }
}
