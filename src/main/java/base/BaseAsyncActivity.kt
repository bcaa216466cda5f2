/*
 * Renames BaseActivity's hooks for the settings screens: the final overrides forward doCreate and
 * doDestroy, so subclasses implement only the Activity-named versions.
 */
package base

import android.os.Bundle
import rs.core.task.AsyncTaskAccess

/** The settings screens' name for [BaseActivity]'s lifecycle. */
abstract class BaseAsyncActivity(access: AsyncTaskAccess) : BaseActivity(access) {
    abstract fun doCreateActivity(savedInstanceState: Bundle?)

    open fun doDestroyActivity() {}

    fun isActivityReady(): Boolean = isReady()

    final override fun doCreate(savedInstanceState: Bundle?) = doCreateActivity(savedInstanceState)

    final override fun doDestroy() = doDestroyActivity()
}
