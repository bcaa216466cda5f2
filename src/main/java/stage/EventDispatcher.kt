package stage

/**
 * The village's activities: which are going on (fishing, the bench, the milk bowl...) and the events
 * scripts listen for by type.
 */
class EventDispatcher {
    open class Event(val type: String) {
        fun getId() = type

        fun type() = type

        /** The script the event comes from, when one sent it. */
        fun source() = sender as? Source

        private var sender: Any? = null
        private var code = 0

        /** An event sent by one party to another (a request, its answer), with a code. */
        constructor(type: String, sender: Any?, code: Int) : this(type) {
            this.sender = sender
            this.code = code
        }

        fun sender() = sender

        fun code() = code
    }

    /** A sender that listeners tell apart by its actor (the tractor's ride). */
    interface Source {
        fun displayObject(): SkeletonActor
    }

    interface EventListener<in T> {
        fun onEvent(event: T)
    }

    interface Listener<in T> : EventListener<T>

    private val active = HashSet<String>()
    private val listeners = ArrayList<Pair<String, EventListener<Event>>>()

    fun addListener(type: String, listener: EventListener<Event>) {
        listeners.add(type to listener)
    }

    fun removeListener(listener: EventListener<Event>) {
        listeners.removeAll { it.second === listener }
    }

    fun subscribe(type: String, listener: EventListener<Event>) = addListener(type, listener)

    fun unsubscribe(type: String, listener: EventListener<Event>) {
        listeners.removeAll { it.first == type && it.second === listener }
    }

    fun unsubscribe(listener: EventListener<Event>) = removeListener(listener)

    fun dispatch(event: Event) {
        for ((type, l) in listeners.toList()) if (type == event.type) l.onEvent(event)
    }

    fun setActive(id: String, b: Boolean) {
        if (b) active.add(id) else active.remove(id)
    }

    fun isActive(id: String) = active.contains(id)

    fun has(id: String) = isActive(id)

    fun dispatch(command: actor.Command.StateCommand) = setActive(command.state, true)

    fun hasState(id: String) = isActive(id)

    fun removeState(id: String) = setActive(id, false)
}
