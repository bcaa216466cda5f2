package stage

/**
 * A script that runs a queue on its actor: commands (scripts, one after another) and actions
 * (functions called with the script before them). When the queue runs dry it asks selectNext for
 * more; a paused command selects nothing new but still runs what is queued.
 */
open class Command : StageScript() {
    /** A queued command, or an action when the script is null. */
    inner class Item(val script: StageScript?, val then: ((StageScript) -> Unit)?) {
        fun describe(): String = script?.toString() ?: "action"
    }

    private val queue = ArrayDeque<Item>()
    private var current: StageScript? = null
    private var last: StageScript = this
    private var paused = false
    private var interruptible = true
    private var owner: Command? = null
    private var parent: Command? = null
    private var idle = false

    init {
        doOnStart { later(0f) { next() } }
    }

    /** The queue's steps start after start; the command's own work is its queue. */
    override fun doStart() {}

    override fun getActor(): SkeletonActor = super.getActor() as SkeletonActor

    fun addCommand(s: StageScript) {
        queue.addLast(Item(s, null))
    }

    fun addCommandThen(s: StageScript, then: (StageScript) -> Unit) {
        queue.addLast(Item(s, then))
    }

    /** Runs the command before the rest of the queue goes on. */
    fun runCommand(s: StageScript) = addCommand(s)

    /** Runs the command before anything already queued. */
    fun runNested(s: StageScript) {
        queue.addFirst(Item(s) { interruptible = true })
    }

    fun addAction(action: (StageScript) -> Unit) {
        queue.addLast(Item(null, action))
    }

    fun playAnimation(animation: String) = addCommand(AnimationScript(animation))

    /** Drops the queue and stops the command that runs. */
    fun clearCommands() {
        queue.clear()
        current?.let {
            current = null
            it.cancel()
            later(0f) { next() }
        }
    }

    fun getCommandProcessor() = this

    fun isEmpty() = queue.isEmpty()

    fun getCommands(): List<Item> = queue.toList()

    fun setPaused(b: Boolean) {
        paused = b
        if (!b) later(0f) { next() }
    }

    fun setInterruptible(b: Boolean) {
        interruptible = b
    }

    fun isInterruptible() = interruptible

    fun setOwner(c: Command?) {
        owner = c
    }

    fun getOwner(): Command = owner ?: this

    /** The command whose queue runs this one. */
    fun getParent() = parent

    /** The actor the whole interaction is about. */
    fun getMainActor() = getActor()

    /** True while it waits for its next choice, or idles (CatIdleScript). */
    fun isIdle() = idle || current == null && queue.isEmpty()

    protected fun setIdle(b: Boolean) {
        idle = b
    }

    /** Queues what comes next; a command with nothing more to do ends. */
    protected open fun selectNext() = finish()

    private fun next() {
        if (!isRunning || current != null) return
        if (queue.isEmpty()) {
            if (paused) return
            selectNext()
            if (!isRunning || queue.isEmpty()) return
        }
        val item = queue.removeFirst()
        val s = item.script
        if (s == null) {
            item.then?.invoke(last)
            later(0f) { next() }
            return
        }
        (s as? Command)?.parent = this
        current = s
        s.start(getActor()) {
            if (current === s) {
                current = null
                last = s
                item.then?.invoke(s)
                later(0f) { next() }
            }
        }
    }

    override fun doCancel() {
        queue.clear()
        current?.cancel()
        current = null
    }
}

/** Ends an abduction on the taken side: the abduction's end signal is set. */
class EndCommand : Command() {
    override fun selectNext() {
        (getParent() as? ufo.UfoActivity)?.getAbduction()?.getEndSignal()?.set()
        finish()
    }
}

/** The answer to an activity request. */
enum class Result : script.Command {
    ACCEPT, REJECT, PASS
}
