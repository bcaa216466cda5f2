/*
 * Holds one main-thread controller for the process and reports the calling thread's name.
 */
package platform

import rs.lib.mp.pixi.MainThreadController
import rs.lib.mp.pixi.ThreadController

object Threads {
    private val mainController = MainThreadController()

    fun getCurrentThreadName(): String = Thread.currentThread().name

    fun getMainController(): ThreadController = mainController
}
