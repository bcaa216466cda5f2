package bitmap

import android.os.Debug

/** Debug statistics of bitmap memory; bitmap pixels live in the native heap since Android 8. */
object BitmapManager {
    private var statsEnabled = false

    fun isStatsEnabled() = statsEnabled

    fun setStatsEnabled(value: Boolean) {
        statsEnabled = value
    }

    fun getStatsText(): String {
        val runtime = Runtime.getRuntime()
        return "nativeHeap=${Debug.getNativeHeapAllocatedSize() / 1024}KB, javaHeap=${(runtime.totalMemory() - runtime.freeMemory()) / 1024}KB"
    }
}
