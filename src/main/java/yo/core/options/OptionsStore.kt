package yo.core.options

import app.Core
import rs.core.event.ValueSignal
import rs.core.task.FunctionTask
import rs.core.task.Task
import rs.core.task.TaskEvent
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** The option groups, kept in the app's settings under "options.<group>.<field>". */
class OptionsStore {
    private val root = OptionsNode("root")

    /** Fires when an options save starts; the event's task is the save. */
    val changeSignal = ValueSignal<TaskEvent>()

    fun root() = root

    /** A task that reads every group from the settings. */
    val rootOptions: Task
        get() = FunctionTask { root.load() }

    internal fun save(node: OptionsNode) {
        Core.settings.save(node.values.mapKeys { node.key(it.key) }, changeSignal)
    }

    companion object {
        @JvmStatic
        val instance = OptionsStore()
    }
}

open class OptionsNode(private val name: String) {
    private val children = mutableListOf<OptionsNode>()
    internal val values = mutableMapOf<String, Any?>()

    fun addChild(child: OptionsNode) {
        children.add(child)
    }

    internal fun key(field: String) = "options.$name.$field"

    internal fun load() {
        values.clear()
        values.putAll(Core.settings.getValues(key("")))
        children.forEach { it.load() }
    }

    /** A field that reads the group's stored value and saves the group when written. */
    protected fun <T> option(default: T) = object : ReadWriteProperty<OptionsNode, T> {
        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: OptionsNode, property: KProperty<*>): T =
            if (values.containsKey(property.name)) values[property.name] as T else default

        override fun setValue(thisRef: OptionsNode, property: KProperty<*>, value: T) {
            values[property.name] = value
            OptionsStore.instance.save(this@OptionsNode)
        }
    }
}
