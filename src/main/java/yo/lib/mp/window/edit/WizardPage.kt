package yo.lib.mp.window.edit

import rs.core.RsError

/** A step of the landscape wizard; done() hands over to the next step, finish(e) ends the wizard with an error. */
abstract class WizardPage {
    lateinit var host: LandscapeWizard
        private set
    private var running = false

    fun isRunning() = running

    internal fun start(host: LandscapeWizard) {
        this.host = host
        running = true
        doStart()
    }

    protected open fun doStart() {}

    protected open fun doFinish() {}

    /** Called when the page is left, however it is left. */
    internal fun stop() {
        if (!running) return
        running = false
        doFinish()
    }

    fun done() {
        if (!running) return
        stop()
        host.onPageDone()
    }

    fun finish(e: RsError) {
        stop()
        host.finish(e)
    }
}

/** A page drawn with Android views over the window. */
abstract class NativePage : WizardPage()

/** A page over the landscape itself, with the wizard's screen controls. */
abstract class GlPage(val title: String) : WizardPage() {
    val screen: WizardScreen
        get() = host.screen
    val landscapeNest: LandscapeNest
        get() = host.landscapeNest

    override fun doStart() = doGlStart()

    open fun doGlStart() {
        screen.setTitle(title)
    }

    abstract fun doGlFinish()

    open fun doLayout() {}

    override fun doFinish() = doGlFinish()
}
