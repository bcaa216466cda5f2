// Stand-in for the maker's rs.core.task framework: a tree of tasks run on the calling (main) thread.
package rs.core.task

import rs.core.RsError
import rs.core.event.Event
import rs.core.event.ValueSignal
import rs.core.p

class TaskEvent(@JvmField val task: Task) : Event("task") {
    var isConsumed = false
        private set

    fun getTask(): Task = task

    /** Marks an error as handled: the task then waits for getRetryHandler().retry(). */
    fun consume() {
        isConsumed = true
    }

    fun getRetryHandler(): RetryHandler? = task.retryHandler
}

class RetryHandler(private val task: Task) {
    /** Starts the task again; the flags say whether to log and whether the retry was asked by the user. */
    fun retry(isLogged: Boolean, isManual: Boolean) {
        if (isLogged) p("retry: $task, manual=$isManual")
        task.restart()
    }
}

/**
 * A task finishes when its doInit and all its children are done. A watcher task is idle (finished)
 * until a child is added, and finishes each batch of children it is given.
 */
open class Task {
    val onStartSignal = ValueSignal<TaskEvent>()
    val onFinishSignal = ValueSignal<TaskEvent>()
    val onErrorSignal = ValueSignal<TaskEvent>()
    var isWatcher = false
    var isStarted = false
        private set
    private var finished = false
    var isCancelled = false
        private set
    var error: RsError? = null
        private set
    internal var retryHandler: RetryHandler? = null
    private var isCancellable = true
    private var isInitializing = false
    private var finishCallback: ((TaskEvent) -> Unit)? = null
    private val children = mutableListOf<Task>()
    private val waiting = mutableListOf<Task>()

    val isFinished: Boolean
        get() = finished || (isWatcher && children.isEmpty())

    val isRunning: Boolean
        get() = isStarted && !isFinished

    val isSuccess: Boolean
        get() = finished && error == null && !isCancelled

    fun setCancellable(b: Boolean) {
        isCancellable = b
    }

    fun setOnFinishCallbackFun(callback: (TaskEvent) -> Unit) {
        finishCallback = callback
    }

    protected open fun doInit() {}

    /** Runs the task's own work after doInit; a task that finishes later overrides it and calls done(). */
    protected open fun doStart() {}

    protected open fun doFinish(e: TaskEvent) {}

    protected open fun doAfterFinish() {}

    fun start() {
        if (isStarted) return
        isStarted = true
        onStartSignal.fire(TaskEvent(this))
        isInitializing = true
        doInit()
        isInitializing = false
        if (finished) return
        for (child in children.toList()) startChild(child)
        doStart()
        checkDone()
    }

    /**
     * Adds a child. A non-parallel child waits until the children added before it are done; the lane
     * names the child's queue in the log. A child that already runs elsewhere is waited for, not
     * restarted.
     */
    fun add(task: Task, isParallel: Boolean = true, lane: String? = null) {
        if (children.contains(task)) return
        if (lane != null) p("$this: add $task to lane $lane")
        if (!isParallel && children.any { !it.isFinished }) waiting.add(task)
        children.add(task)
        if (isWatcher || (isStarted && !isInitializing)) startChild(task)
    }

    fun addOrNot(task: Task?, isParallel: Boolean = true) {
        if (task != null) add(task, isParallel)
    }

    fun cancel() {
        if (!isCancellable || finished) return
        isCancelled = true
        for (child in children.toList()) child.cancel()
        finish()
    }

    /** Ends the task with an error, unless a listener of onErrorSignal consumes it to retry. */
    fun errorFinish(e: RsError) {
        error = e
        retryHandler = RetryHandler(this)
        val event = TaskEvent(this)
        onErrorSignal.fire(event)
        if (event.isConsumed) return
        finish()
    }

    /** For a task whose own work ends later than doStart. */
    protected open fun isAsync(): Boolean = false

    protected open fun done() {
        finishedOwnWork = true
        checkDone()
    }

    private var finishedOwnWork = false

    internal fun restart() {
        isStarted = false
        finished = false
        error = null
        finishedOwnWork = false
        children.clear()
        waiting.clear()
        start()
    }

    private fun startChild(child: Task) {
        if (waiting.contains(child)) return
        if (child.isFinished && !child.isWatcher) {
            onChildFinish(child)
            return
        }
        child.onFinishSignal.once { onChildFinish(child) }
        if (!child.isStarted) child.start()
    }

    private fun onChildFinish(child: Task) {
        if (!isStarted && !isWatcher) return
        if (child.error != null && !isWatcher && error == null) {
            errorFinish(child.error!!)
            return
        }
        if (waiting.isNotEmpty() && children.filter { it !in waiting }.all { it.isFinished }) {
            val next = waiting.removeAt(0)
            startChild(next)
        }
        checkDone()
    }

    private fun checkDone() {
        if (finished || isInitializing) return
        if (isWatcher) {
            if (children.isNotEmpty() && children.all { it.isFinished } && waiting.isEmpty()) {
                children.clear()
                onFinishSignal.fire(TaskEvent(this))
            }
            return
        }
        if (!isStarted || (isAsync() && !finishedOwnWork)) return
        if (children.all { it.isFinished } && waiting.isEmpty()) finish()
    }

    private fun finish() {
        if (finished) return
        finished = true
        val event = TaskEvent(this)
        doFinish(event)
        onFinishSignal.fire(event)
        finishCallback?.invoke(event)
        doAfterFinish()
    }
}

/** Runs its block as the task's work. */
class FunctionTask(private val block: () -> Unit) : Task() {
    override fun doInit() = block()
}

/** A task that runs until its done() is called. */
class ManualTask : Task() {
    override fun isAsync() = true

    public override fun done() = super.done()
}

/** A task made of children. */
open class CompositeTask : Task()

/** A task whose children run at once. */
open class ParallelTask : Task()

/** Gives a waiting screen the task to wait on. */
class AsyncTaskAccess(val task: Task) {
    init {
        task.start()
    }

    val isReady: Boolean
        get() = task.isFinished
}

object TaskUtil {
    /** A task that is gone or finished no longer holds anyone up. */
    @JvmStatic
    fun isReady(task: Task?): Boolean = task == null || task.isFinished
}
