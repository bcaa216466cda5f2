package platform

import rs.core.MpLogger

object DebugFlags {
    /** Debug-only work (statistics, checks) runs in the app's debug mode. */
    val isDebug: Boolean
        get() = MpLogger.rd

    /** Still pictures (screenshots, previews) show no moving cast. */
    var isStaticMode = false
    var isPreviewMode = false
    private val actorsHidden = Switch()

    /** The debug menu's "hide actors". */
    fun getActorsHidden() = actorsHidden

    class Switch {
        private var value = false
        private val listeners = rs.core.event.ValueSignal<Boolean>()

        fun getValue() = value

        fun setValue(v: Boolean) {
            if (v == value) return
            value = v
            listeners.fire(v)
        }

        fun add(listener: (Boolean) -> Unit) = listeners.add(listener)

        fun remove(listener: (Boolean) -> Unit) = listeners.remove(listener)
    }
}
