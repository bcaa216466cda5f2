package t4

import threading.Threads

/** Wall-clock time in ms. */
fun timeMs(): Long = System.currentTimeMillis()

fun mainThread() = Threads.mainThread()
