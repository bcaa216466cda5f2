package timer

import android.os.Handler
import android.os.Looper

/** Calls the action once a delay after each start(), until stopped. */
class AutoRepeater(private val action: () -> Unit) {
    private val handler = Handler(Looper.getMainLooper())
    private val run = Runnable { action() }

    fun start() {
        handler.removeCallbacks(run)
        handler.postDelayed(run, DELAY_MS)
    }

    fun stop() = handler.removeCallbacks(run)

    fun dispose() = stop()

    companion object {
        const val DELAY_MS = 3000L
    }
}
