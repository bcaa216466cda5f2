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
import androidx.fragment.app.Fragment
import organizerresult.ResultIntents
import rs.core.MpLogger

/** The main screen: it holds the main window, its landscape cards and, in debug mode, the test hooks. */
class MainFragment : Fragment() {
    lateinit var win: MainWindow
        private set
    val landscapeCardController = LandscapeCardController(LandscapeOrganizerController(this))
    private var testController: TestController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (MpLogger.rd) {
            testController = TestController(this)
            setHasOptionsMenu(true)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        win = MainWindow(this)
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
        win.setPlay(true)
    }

    override fun onPause() {
        win.glSurfaceView.onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        win.dispose()
        super.onDestroyView()
    }

    /** Another window is about to cover the landscape, so it stops playing until the screen resumes. */
    fun onBeforeNativeWindowOpen2() {
        win.setPlay(false)
    }

    @Deprecated("The organizer is started for a result")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == MainWindow.REQUEST_LANDSCAPE_ORGANIZER && resultCode == Activity.RESULT_OK) {
            ResultIntents.getResult(data)?.let { win.setLandscape(it.landscapeId) }
            return
        }
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
    }

    @Deprecated("Debug hooks are menu items")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        DEBUG_ITEMS.forEachIndexed { i, title -> menu.add(Menu.NONE, i, i, title) }
    }

    @Deprecated("Debug hooks are menu items")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val tests = testController ?: return false
        when (item.itemId) {
            0 -> tests.runTests()
            1 -> tests.openAndroidGuide()
            2 -> tests.openRateApp()
            3 -> tests.openCommentLink()
            4 -> tests.openLandscapeWithScroll()
            else -> return false
        }
        return true
    }

    companion object {
        private val DEBUG_ITEMS = listOf("Run tests", "Guide", "Rate app", "Comment link", "Landscape with scroll")
    }
}
