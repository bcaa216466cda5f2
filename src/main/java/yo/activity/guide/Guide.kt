package yo.activity.guide

/**
 * A guide through the main screen. It is shown once unless forced; a restartable guide may be
 * started again while it is showing. A test run leaves no record of being shown.
 */
class Guide(val host: AndroidGuideController) {
    var isTestRun = false
    private var forced = false
    private var restartable = false

    fun isForced() = forced

    fun setForced(value: Boolean) {
        forced = value
    }

    fun isRestartable() = restartable

    fun setRestartable(value: Boolean) {
        restartable = value
    }
}
