/*
 * Keeps one shared controller that posts callbacks to the main looper and checks the calling
 * thread.
 */
package threading

import android.os.Handler
import android.os.Looper

object Threads {
    private val main = MainThreadController()

    fun mainThread() = main
}

/** Runs callbacks on the main looper. */
class MainThreadController {
    private val handler = Handler(Looper.getMainLooper())

    fun post(callback: () -> Unit) {
        handler.post(callback)
    }

    fun check() = ThreadUtil.assertMainThread()
}
