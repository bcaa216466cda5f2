package base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import rs.core.task.AsyncTaskAccess

/**
 * A screen that shows its content only once the task it is given (the model load) has finished.
 * doCreate runs then, and doDestroy only if doCreate ran.
 */
abstract class BaseActivity(private val access: AsyncTaskAccess) : AppCompatActivity() {
    private var ready = false
    private var destroyed = false

    abstract fun doCreate(savedInstanceState: Bundle?)

    open fun doDestroy() {}

    fun isReady(): Boolean = ready

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (access.isReady) {
            create(savedInstanceState)
            return
        }
        access.task.onFinishSignal.once { create(savedInstanceState) }
    }

    private fun create(savedInstanceState: Bundle?) {
        // A load that ends after the screen was closed creates nothing.
        if (destroyed || ready) return
        ready = true
        doCreate(savedInstanceState)
    }

    override fun onDestroy() {
        destroyed = true
        if (ready) doDestroy()
        super.onDestroy()
    }
}
