package platform

import android.content.Context
import android.os.Handler
import android.os.Looper
import rs.core.event.ValueSignal
import rs.core.task.Task
import rs.core.task.TaskEvent
import runtime.AppContextHolder

/** The app's settings, kept in the app's shared preferences. */
class AppSettings {
    private val prefs
        get() = AppContextHolder.appContext().getSharedPreferences("app", Context.MODE_PRIVATE)

    fun getValue(key: String): Any? = prefs.all[key]

    /** Values whose keys start with the prefix, keyed by the rest of the key. */
    fun getValues(prefix: String): Map<String, Any?> =
        prefs.all.filterKeys { it.startsWith(prefix) }.mapKeys { it.key.removePrefix(prefix) }

    fun setValue(key: String, value: Any?) = write(mapOf(key to value))

    /**
     * Starts a task that writes the values on the next turn of the main loop, so saves made together
     * are pending together. The start is reported on startSignal.
     */
    fun save(values: Map<String, Any?>, startSignal: ValueSignal<TaskEvent>): Task {
        val task = SaveTask(this, values)
        task.onStartSignal.add { startSignal.fire(it) }
        task.start()
        return task
    }

    internal fun write(values: Map<String, Any?>) {
        val editor = prefs.edit()
        for ((key, value) in values) {
            when (value) {
                null -> editor.remove(key)
                is Boolean -> editor.putBoolean(key, value)
                is Int -> editor.putInt(key, value)
                is Long -> editor.putLong(key, value)
                is Float -> editor.putFloat(key, value)
                else -> editor.putString(key, value.toString())
            }
        }
        editor.apply()
    }
}

private class SaveTask(private val settings: AppSettings, private val values: Map<String, Any?>) : Task() {
    override fun isAsync() = true

    override fun doStart() {
        Handler(Looper.getMainLooper()).post {
            settings.write(values)
            done()
        }
    }
}

object NetworkSettings {
    @JvmField
    var isEnabled = true
}
