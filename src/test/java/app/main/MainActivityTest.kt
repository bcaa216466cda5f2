/*
 * Launches MainActivity under Robolectric with prepared intents and checks what its MainFragment's
 * window shows. It also covers how YoActivityInput reads intents, back navigation, the round trips
 * through the landscape organizer and the wizard, and the options menu with its debug hooks.
 * YoModel's location store is shared by all tests: its list and its home and selected ids are
 * captured when the test instance is made, addLocations puts two fixed locations in their place,
 * and finish drains the main looper after every test and restores them. launch takes the activity
 * through setup and idles the looper, so work posted during startup is done before any assertion.
 */
package app.main

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.android.gms.common.SignInButton
import credentials.NoCredentialService
import java.lang.reflect.Proxy
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import landscapes.NativeLandscapeRepository
import location.Location
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenu
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import organizerresult.ResultIntents
import reportweather.ReportWeatherSettings
import rs.core.MpLogger
import yo.activity.YoActivityInputException
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ui.LandscapeOrganizerResult
import yo.lib.mp.window.edit.LandscapeWizardActivity
import yo.tv.landscapes.TvLandscapeOrganizerActivity
import yo.ui.settings.AboutActivity
import yo.ui.settings.LocationWeatherSettingsActivity

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NoCredentialService::class])
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * setClass fills in the component, so callers pass only an action, data and extras.
     */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): ActivityController<MainActivity> {
        intent.setClass(app, MainActivity::class.java)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        shadowOf(Looper.getMainLooper()).idle()
        return controller
    }

    /**
     * single() fails when the activity holds no MainFragment or more than one.
     */
    private fun fragment(controller: ActivityController<MainActivity>) =
        controller.get().supportFragmentManager.fragments.filterIsInstance<MainFragment>().single()

    /**
     * The window's second child holds three lines: location name, landscape id, then either "live"
     * or the launch's date and time, as the first test shows.
     */
    private fun status(controller: ActivityController<MainActivity>) = fragment(controller).win.let {
        (it.view as android.view.ViewGroup).getChildAt(1) as TextView
    }.text.toString()

    private val store = YoModel.locationManager.locations.current()
    /**
     * toList copies the list, so clearing the store later does not lose the entries that finish
     * puts back.
     */
    private val kept = Triple(store.list.toList(), store.homeId, store.selectedId)

    // The model is one for all tests: this test's locations stand in for those kept before, until
    // finish puts them back.
    private fun addLocations() {
        // The store is emptied before adding, so gn:101 comes first: a plain launch shows it, and
        // back returns to it.
        store.list.clear()
        store.homeId = null
        store.selectedId = null
        YoModel.locationManager.add(Location("gn:101", "Home town"))
        YoModel.locationManager.add(Location("gn:102", "Other town"))
    }

    @Test
    fun launchShowsWhatTheIntentAsks() {
        addLocations()
        val plain = launch()
        // A bare ACTION_MAIN with no extras counts as the default launch.
        assertTrue(plain.get().input.isDefaultLaunch)
        assertEquals("Home town\n${NativeLandscapeRepository.VILLAGE_ID}\nlive", status(plain))

        // With locationId, date and time extras, the status shows the given moment instead of
        // live, and the extra's location also becomes the selected one.
        val dated = launch(Intent(Intent.ACTION_MAIN).putExtra("locationId", "gn:102").putExtra("date", "2026-01-02").putExtra("time", "13:45"))
        assertFalse(dated.get().input.isDefaultLaunch)
        assertEquals("Other town\n${NativeLandscapeRepository.VILLAGE_ID}\n2026-01-02 13:45", status(dated))
        assertEquals("gn:102", YoModel.locationManager.getSelectedLocationId())

        // An id without the gn: prefix is refused with a toast, and the launch falls back to the
        // default.
        val refused = launch(Intent(Intent.ACTION_MAIN).putExtra("locationId", "London"))
        assertEquals("gn missing, id=London", ShadowToast.getTextOfLatestToast())
        assertTrue(refused.get().input.isDefaultLaunch)
    }

    @Test
    fun landscapeShowsTheSeasonOfItsDateAndTheReportedRain() {
        addLocations()
        YoModel.locationManager.add(Location("gn:103", "North", 50.0, 10.0))
        YoModel.locationManager.add(Location("gn:104", "South", -33.9, 151.2))
        // The same mid-January date gives winter at latitude 50 and summer at -33.9, so the season
        // follows the location's hemisphere.
        val win = fragment(launch(Intent(Intent.ACTION_MAIN).putExtra("locationId", "gn:103").putExtra("date", "2026-01-15"))).win
        // The GL thread's part: the stage and its landscape are made; blocks posted to it run before a frame.
        val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10
        // Surface creation and the size change come before any frame, in the order the GL thread
        // would call them.
        win.renderer.onSurfaceCreated(gl, object : EGLConfig() {})
        win.renderer.onSurfaceChanged(gl, 1280, 720)
        // Each read draws one frame first, so blocks posted to the GL thread have run before the
        // context is looked at.
        fun context() = win.renderer.onDrawFrame(gl).let { win.landscape!!.context }
        assertEquals("winter", context().getDay().getSeasonId())
        win.selectLocation("gn:104")
        assertEquals("summer", context().getDay().getSeasonId())
        val report = ReportWeatherSettings.store
        // Each report sets a weather id and a 60-second duration and is saved. The looper is then
        // idled so the save is delivered, and the next frame shows rain 0.5 for rain and 0 for
        // clear.
        for ((id, rain) in listOf("rain" to 0.5f, "clear" to 0f)) {
            report.setWeather(id)
            report.setDurationMs(60_000L)
            report.save()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(rain, context().weather.rain.value)
        }
        // Once cleared, no report remains and the rain value is null rather than 0.
        report.clear()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(context().weather.rain.value)
    }

    // Saves finish on the main loop; none is left for the next test.
    @After
    fun finish() {
        // Draining the looper before the restore keeps a pending save from writing over the
        // restored locations.
        shadowOf(Looper.getMainLooper()).idle()
        // The list is refilled in place, since store is the object the model already holds.
        store.list.clear()
        store.list.addAll(kept.first)
        store.homeId = kept.second
        store.selectedId = kept.third
    }

    /**
     * A fresh YoActivityInput parses the intent alone, with no activity launched.
     */
    private fun parse(intent: Intent) = YoActivityInput().apply { parseIntent(intent) }

    private fun view(data: String) = Intent(Intent.ACTION_VIEW, Uri.parse(data))

    @Test
    fun launchIntentsAreRead() {
        addLocations()
        // A JSON body with geoname_id 524901 becomes gn:524901.
        assertEquals("gn:524901", parse(view("{\"geoname_id\": 524901}")).locationId)
        // A location_id query parameter that already has the gn: prefix is taken as it stands.
        assertEquals("gn:5", parse(view("http://example.org/weather?location_id=gn:5")).locationId)
        assertEquals("content://media/files/a.yla", parse(view("content://media/files/a.yla")).landscapeUri)
        assertEquals("content://media/files/b.jpg", parse(view("content://media/files/b.jpg")).landscapeUri)
        assertEquals("file:///sdcard/c.yla", parse(view("file:///sdcard/c.yla")).landscapeUri)
        // The same .yla name over https gives no landscape URI, while content and file URIs do.
        assertNull(parse(view("https://example.org/c.yla")).landscapeUri)
        assertTrue(parse(Intent(Intent.ACTION_MAIN).putExtra("live", true)).isLive)

        // Notifications: alerts open home, and the home id itself is the "#home" alias.
        assertEquals("#home", parse(Intent(Intent.ACTION_MAIN).addCategory("alert_notification").putExtra("locationId", "gn:102")).locationId)
        assertEquals("#home", parse(Intent(Intent.ACTION_MAIN).addCategory("rain_notification").putExtra("locationId", "gn:101")).locationId)
        // A temperature-leap notification keeps its own location id, unlike alert and rain
        // notifications.
        assertEquals("gn:102", parse(Intent(Intent.ACTION_MAIN).addCategory("temperature_leap_notification").putExtra("locationId", "gn:102")).locationId)
    }

    @Test
    fun unreadableLaunchesAreRefused() {
        // A location_id without the gn: prefix throws IllegalStateException, and a content URI to
        // a .txt throws YoActivityInputException.
        assertThrows(IllegalStateException::class.java) { parse(view("http://example.org/weather?location_id=5")) }
        assertThrows(YoActivityInputException::class.java) { parse(view("content://media/files/d.txt")) }
    }

    @Test
    fun backReturnsToTheLocationSelectedBefore() {
        addLocations()
        val controller = launch()
        val win = fragment(controller).win
        win.selectLocation("gn:102")
        // The first back goes to the previous selection and returns true; the second has nothing
        // left to return to and returns false.
        assertTrue(win.onBackPressed())
        assertEquals("gn:101", YoModel.locationManager.getSelectedLocationId())
        assertFalse(win.onBackPressed())
    }

    @Test
    fun landscapeCardsOpenTheOrganizerAndItsPickIsShown() {
        val controller = launch()
        val fragment = fragment(controller)
        val cards = fragment.landscapeCardController
        val shadow = shadowOf(controller.get())

        // The organizer is started for a result, scrolled to the landscape and to the middle, with
        // reply parameters built from the link's comment, domain and number.
        cards.openFromUrl("http://landscape.example.org/l/634#commento-abc")
        var started = shadow.nextStartedActivityForResult
        assertEquals(TvLandscapeOrganizerActivity::class.java.name, started.intent.component!!.className)
        val id = "http://landscape.example.org/l/634"
        assertEquals(id, started.intent.getStringExtra("extra_scroll_to_landscape"))
        assertTrue(started.intent.getBooleanExtra("extra_scroll_to_middle", false))
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        var reply = started.intent.getSerializableExtra("reply_to_comment_params") as Map<String, Any?>
        assertEquals("abc", reply["comment"])
        assertEquals("example.org", reply["domain"])
        assertEquals("634", reply["shortId"])
        assertTrue((reply["thumbnailUrl"] as String).contains("/l/634/"))

        // A native landscape's thumbnail comes from the native repository.
        cards.openLandscapeCard(NativeLandscapeRepository.VILLAGE_ID)
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        reply = shadow.nextStartedActivityForResult.intent.getSerializableExtra("reply_to_comment_params") as Map<String, Any?>
        assertEquals(NativeLandscapeRepository.getThumbnailUrl(NativeLandscapeRepository.VILLAGE_ID), reply["thumbnailUrl"])

        // A file landscape gets no thumbnail URL in its reply parameters.
        cards.openLandscapeCard("some-file.yla")
        started = shadow.nextStartedActivityForResult
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        reply = started.intent.getSerializableExtra("reply_to_comment_params") as Map<String, Any?>
        assertNull(reply["thumbnailUrl"])

        val result = Intent()
        ResultIntents.putResult(LandscapeOrganizerResult(id), result)
        // The result is fed back against the file card's intent, the last one started, and its
        // landscape id becomes the current location's landscape.
        shadow.receiveResult(started.intent, android.app.Activity.RESULT_OK, result)
        assertEquals(id, fragment.win.model.currentLocation.landscape)
    }

    @Test
    fun photoLaunchOpensTheWizardAndItsLandscapeIsShown() {
        // A photo's content URI starts the wizard for a result with the same data, and the id the
        // wizard returns is shown.
        val controller = launch(view("content://media/photos/garden.jpg"))
        val shadow = shadowOf(controller.get())
        val started = shadow.nextStartedActivityForResult
        assertEquals(LandscapeWizardActivity::class.java.name, started.intent.component!!.className)
        assertEquals("content://media/photos/garden.jpg", started.intent.dataString)
        shadow.receiveResult(started.intent, android.app.Activity.RESULT_OK, Intent().putExtra(LandscapeWizardActivity.EXTRA_LANDSCAPE_ID, "author:1"))
        assertEquals("author:1", fragment(controller).win.model.currentLocation.landscape)
    }

    @Test
    fun menuOpensTheReportDialogAndScreens() {
        addLocations()
        val controller = launch()
        val fragment = fragment(controller)
        val menu = RoboMenu(app)
        fragment.onCreateOptionsMenu(menu, controller.get().menuInflater)
        // The items are picked below by ids 0, 1 and 2, in this order.
        assertEquals(listOf("Report weather", "Weather", "About"), (0 until menu.size()).map { menu.getItem(it).title.toString() })
        fragment.onOptionsItemSelected(RoboMenuItem(0))
        shadowOf(Looper.getMainLooper()).idle()
        // The report dialog is shown only after the looper idles, under the fragment tag "report".
        assertTrue((controller.get().supportFragmentManager.findFragmentByTag("report") as DialogFragment).dialog!!.isShowing)
        fragment.onOptionsItemSelected(RoboMenuItem(1))
        assertEquals(LocationWeatherSettingsActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)
        fragment.onOptionsItemSelected(RoboMenuItem(2))
        assertEquals(AboutActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)
        // The debug hooks are not there outside debug mode.
        assertFalse(fragment.onOptionsItemSelected(RoboMenuItem(3)))
        // With no location, the report is not opened and a toast tells why.
        store.selectedId = null
        fragment.onOptionsItemSelected(RoboMenuItem(0))
        assertEquals("No location", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun debugHooksShowTheirScreens() {
        // The finally block resets the flag, so later tests run without the debug items.
        MpLogger.rd = true
        try {
            val controller = launch()
            val fragment = fragment(controller)
            fragment.onOptionsItemSelected(RoboMenuItem(3))
            shadowOf(Looper.getMainLooper()).idle()
            // The host's credential service holds no credential: sign-in fails. The tap lands on the button's own button.
            (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<SignInButton>(yo.app.R.id.google_sign_in_button)!!.getChildAt(0).performClick()
            // One second of looper time lets the failed sign-in reach its toast.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
            assertEquals("Sign in failed!", ShadowToast.getTextOfLatestToast())

            // The guide is forced, so it shows again after it was shown once.
            fragment.onOptionsItemSelected(RoboMenuItem(4))
            // The first guide is dismissed, so the second one read below must be newly shown.
            ShadowDialog.getLatestDialog().dismiss()
            fragment.onOptionsItemSelected(RoboMenuItem(4))
            val guide = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(guide.isShowing)
            assertEquals(app.getString(yo.app.R.string.guide_text), guide.findViewById<TextView>(android.R.id.message)!!.text.toString())

            // Item 7 opens the organizer scrolled to a link ending in /l/2866.
            fragment.onOptionsItemSelected(RoboMenuItem(7))
            val started = shadowOf(controller.get()).nextStartedActivityForResult.intent
            assertTrue(started.getStringExtra("extra_scroll_to_landscape")!!.endsWith("/l/2866"))

            val tests = TestController(fragment)
            // The test expects a 43-character nonce made only of letters, digits, '-' and '_', and
            // an empty string when the length passed is 0.
            assertEquals(43, tests.generateNonce().length)
            assertTrue(tests.generateNonce().all { it.isLetterOrDigit() || it == '-' || it == '_' })
            assertEquals("", tests.generateNonce(0))
        } finally {
            MpLogger.rd = false
        }
    }
}
