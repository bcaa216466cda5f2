// Stand-in for the maker's rs.core.task.WaitForTask: a task that ends when another task ends.
package rs.core.task

class WaitForTask(private val task: Task) : Task() {
    override fun isAsync() = true

    override fun doStart() {
        if (task.isFinished) done() else task.onFinishSignal.once { done() }
    }
}
