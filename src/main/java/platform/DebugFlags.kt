package platform

import rs.core.MpLogger

object DebugFlags {
    /** Debug-only work (statistics, checks) runs in the app's debug mode. */
    val isDebug: Boolean
        get() = MpLogger.rd
}
