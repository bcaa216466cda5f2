package runtime

import android.content.Context

/** Holds the application context; the Application class sets it before the model is touched. */
object AppContextHolder {
    private var context: Context? = null

    fun setContext(context: Context) {
        this.context = context.applicationContext
    }

    fun appContext(): Context = checkNotNull(context) { "App context not set" }
}
