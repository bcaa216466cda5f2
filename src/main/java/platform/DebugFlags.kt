package platform

object DebugFlags {
    /** Debug-only work (statistics, checks) runs while it is set. */
    @JvmField
    var isDebug = false
}
