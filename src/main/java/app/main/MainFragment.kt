/*
 * Runs the main screen by building a MainWindow whenever its view is created and giving it the
 * launch input that MainActivity parsed. The fragment's resume and pause start and stop the
 * window's GL surface and landscape play. Results from the organizer and the wizard, both started
 * for a result, come back here and change the window's landscape. The options menu opens the
 * report dialog and settings screens. Only when onCreate made a TestController does it add a
 * second range of debug items, whose ids follow the main ones.
 */
package app.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.weather.report.ReportWeatherDialogFragment
import i18n.Localization
import organizerresult.ResultIntents
import rs.core.MpLogger
import yo.lib.mp.model.YoModel
import yo.lib.mp.window.edit.LandscapeWizardActivity
import yo.ui.settings.AboutActivity
import yo.ui.settings.LocationWeatherSettingsActivity

/** The main screen: it holds the main window, its landscape cards, its menu and, in debug mode, the test hooks. */
class MainFragment : Fragment() {
    /**
     * Set in onCreateView, so it is unset before the first view exists and is replaced by a new
     * window each time the view is recreated.
     */
    lateinit var win: MainWindow
        private set
    val landscapeCardController = LandscapeCardController(LandscapeOrganizerController(this))
    private var testController: TestController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The controller exists only when MpLogger.rd is true, and its being null decides whether
        // the debug items are added and handled.
        if (MpLogger.rd) testController = TestController(this)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        win = MainWindow(this)
        // The cast expects the host to be MainActivity, whose doCreate has already set input by
        // the time the fragment is added.
        win.applyInput((requireActivity() as MainActivity).input)
        return win.view
    }

    override fun onStart() {
        super.onStart()
        testController?.onStart()
    }

    override fun onResume() {
        super.onResume()
        win.glSurfaceView.onResume()
        // Play restarts here because opening a screen from the menu stopped it.
        win.setPlay(true)
    }

    override fun onPause() {
        // The surface stops before super.onPause, mirroring onResume, where it starts after super.
        win.glSurfaceView.onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        // Dispose unregisters the save listener and the landscape before the renderer goes, so the
        // next onCreateView starts from a fresh window.
        win.dispose()
        super.onDestroyView()
    }

    /** Another window is about to cover the landscape, so it stops playing until the screen resumes. */
    fun onBeforeNativeWindowOpen2() {
        win.setPlay(false)
    }

    @Deprecated("The organizer is started for a result")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a RESULT_OK with the matching request code changes the landscape, and an organizer
        // result that ResultIntents can not read changes nothing. Any other result falls through
        // to super.
        if (requestCode == MainWindow.REQUEST_LANDSCAPE_ORGANIZER && resultCode == Activity.RESULT_OK) {
            ResultIntents.getResult(data)?.let { win.setLandscape(it.landscapeId) }
            return
        }
        if (requestCode == MainWindow.REQUEST_LANDSCAPE_WIZARD && resultCode == Activity.RESULT_OK) {
            data?.getStringExtra(LandscapeWizardActivity.EXTRA_LANDSCAPE_ID)?.let { win.setLandscape(it) }
            return
        }
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
    }

    /** The screens the menu opens cover the landscape, so it stops playing first. */
    private fun openWindow(cls: Class<*>) {
        onBeforeNativeWindowOpen2()
        startActivity(Intent(requireContext(), cls))
    }

    @Deprecated("The screens and debug hooks are menu items")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Item ids are list indices, with 0 to 2 for the translated ITEMS and the order equal to
        // the id.
        ITEMS.map { Localization.translate(it) }.forEachIndexed { i, title -> menu.add(Menu.NONE, i, i, title) }
        // Debug ids start at ITEMS.size, so "Run tests" is 3 and "Landscape with scroll" is 7.
        if (testController != null) DEBUG_ITEMS.forEachIndexed { i, title -> menu.add(Menu.NONE, ITEMS.size + i, ITEMS.size + i, title) }
    }

    @Deprecated("The screens and debug hooks are menu items")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // With no location the report has none to go to: as a launch the app can not read, it is told.
            0 -> runCatching { YoModel.locationManager.getSelectedLocationId() }
                .onSuccess { ReportWeatherDialogFragment().show(parentFragmentManager, "report") }
                .onFailure { Toast.makeText(requireContext(), it.message, Toast.LENGTH_LONG).show() }
            1 -> openWindow(LocationWeatherSettingsActivity::class.java)
            2 -> openWindow(AboutActivity::class.java)
            else -> {
                // Without a test controller, any id past the main items is left unhandled.
                val tests = testController ?: return false
                // Subtracting ITEMS.size maps a debug id back to its list index. For example, id 7
                // gives 4, which calls openLandscapeWithScroll.
                when (item.itemId - ITEMS.size) {
                    0 -> tests.runTests()
                    1 -> tests.openAndroidGuide()
                    2 -> tests.openRateApp()
                    3 -> tests.openCommentLink()
                    4 -> tests.openLandscapeWithScroll()
                    else -> return false
                }
            }
        }
        // Every handled item returns true, including a report attempt that only showed the failure
        // toast.
        return true
    }

    companion object {
        private val ITEMS = listOf("Report weather", "Weather", "About")
        private val DEBUG_ITEMS = listOf("Run tests", "Guide", "Rate app", "Comment link", "Landscape with scroll")
    }
}
