/*
 * Tracks in-progress saves of weather cache, options and locations and reports when they have all
 * finished. Each save signal hooked in start() marks its kind in a shared Delta and adds the save
 * task to a watcher task. When the watcher task finishes, onSaveFinish fires with the accumulated
 * Delta, which is then reset for the next batch. whenVacant lets callers defer work until no
 * tracked save is pending.
 */
package yo.lib.mp.model

import functions.Callback

import rs.core.p
import rs.core.event.Signal
import rs.core.event.ValueSignal
import rs.core.task.Task
import rs.core.task.TaskEvent

import runtime.ThreadDispatcher

import util.ListUtils

import reportweather.ReportWeatherSettings

class YoModelSaveWatcher {
    /**
     * Null between save batches; created by requestDelta when the first save of a batch begins.
     */
    var delta: Delta? = null
        private set
    val onSaveFinish = ValueSignal<Delta>()
    val onOptionsSaveFinish = Signal()
    private val watcherTask = Task()

    init {
        watcherTask.isWatcher = true
        // checkNotNull throws if the watcher finishes without any save having recorded a Delta;
        // clearing it afterwards starts a new batch.
        watcherTask.onFinishSignal.add({ e: TaskEvent? -> onSaveFinish.fire(checkNotNull(delta))
            delta = null
        })
    }

    private fun requestDelta(): Delta {
        if (delta == null) {
            delta = Delta()
        }
        return delta!!
    }

    /**
     * Nothing is tracked until this is called.
     */
    fun start() {
        ReportWeatherSettings.get().cacheChangeSignal.add({ e: TaskEvent ->
            requestDelta().weatherCache = true
            watcherTask.add(e.task)
        })
        YoModel.options.changeSignal.add({ e: TaskEvent ->
            requestDelta().options = true
            val task = e.task
            watcherTask.add(task)
            // Fires onOptionsSaveFinish when this particular options save finishes, separately
            // from the batch-wide onSaveFinish.
            task.onFinishSignal.addTemporaryListener { onOptionsSaveFinish.fire() }
        })
        // Listens on the object returned by current() at the moment start() runs.
        YoModel.locationManager.locations.current().onStartSignal.add({ e: TaskEvent ->
            requestDelta().locations = true
            watcherTask.add(e.task)
        })
    }

    class Delta
    {
        @JvmField
        var weatherCache = false
        @JvmField
        var options = false
        @JvmField
        var locations = false

        // Lists set flags in fixed order; for example options and weatherCache set gives "options,
        // weatherCache".
        override fun toString(): String {
            val result = mutableListOf<String>()
            if (options) result.add("options")
            if (locations) result.add("locations")
            if (weatherCache) result.add("weatherCache")
            return ListUtils.join(result, ", ")
        }
    }

    /**
     * The check runs later on the dispatcher; if nothing is pending, onFinish is posted, otherwise
     * it is posted on the watcher's next finish, so it never runs inline.
     */
    fun whenVacant(onFinish: Callback) {
        ThreadDispatcher.instance().post {
            p("YoModelSaveWatcher.isFinished()=${watcherTask.isFinished}")
            if (watcherTask.isFinished) {
                ThreadDispatcher.instance().post(onFinish)
                return@post
            }

            watcherTask.onFinishSignal.addTemporaryListener { e: TaskEvent ->
                p("YoModelSaveWatcher.onFinishSignal()")
                ThreadDispatcher.instance().post(onFinish)
            }
        }
    }
}
