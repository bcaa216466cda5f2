package coroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

object AppScopes {
    private val mainScope = MainScope()

    /** Lives as long as the app; its coroutines run on the main thread (Dispatchers.Main). */
    fun getMainScope(): CoroutineScope = mainScope
}
