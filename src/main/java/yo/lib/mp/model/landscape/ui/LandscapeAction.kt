package yo.lib.mp.model.landscape.ui

/** An action a landscape offers its host: run starts it; a feature action is on or off. */
class LandscapeAction(val id: String, private val runner: ((String) -> Boolean)? = null) {
    var isEnabled = true

    /** False when the landscape did not take it. */
    fun run(): Boolean = runner?.invoke(id) ?: false
}
