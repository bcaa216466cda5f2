package runtime

import threading.Threads

/** The model's dispatcher is the main thread's. */
object ThreadDispatcher {
    fun instance() = Threads.mainThread()
}
