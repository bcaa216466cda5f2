package screen

import core.Params

/** A dialog the view model asks for; a button whose callback is null only closes it. */
class DialogRequest(
    val message: String,
    val onPositive: (() -> Unit)? = null,
    val onNegative: (() -> Unit)? = null,
    val onNeutral: (() -> Unit)? = null
)

/** A screen the view model asks to open for a result. */
class ScreenRequest(val requestCode: Int, val params: Params?)

class ScreenResult(val requestCode: Int, val resultCode: Int) {
    var extras: Map<String, Any?> = emptyMap()
}

enum class LoadState {
    IDLE, PROGRESS, SUCCESS, ERROR
}
