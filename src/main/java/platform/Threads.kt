package platform

import android.os.Handler
import android.os.Looper
import rs.lib.mp.pixi.ThreadController

object Threads {
    private val mainController = object : ThreadController() {
        private val handler = Handler(Looper.getMainLooper())

        override fun post(block: () -> Unit) {
            handler.post(block)
        }
    }

    fun getCurrentThreadName(): String = Thread.currentThread().name

    fun getMainController(): ThreadController = mainController
}
