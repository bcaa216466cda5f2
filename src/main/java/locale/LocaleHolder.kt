package locale

import app.Core
import rs.core.task.FunctionTask
import rs.core.task.Task
import java.util.Locale

/** The app's language: the one set in the settings, else the system's. */
object LocaleHolder {
    var locale: String = Locale.getDefault().language
        private set

    val task: Task?
        get() = FunctionTask { locale = Core.settings.getValue("locale") as String? ?: Locale.getDefault().language }
}
