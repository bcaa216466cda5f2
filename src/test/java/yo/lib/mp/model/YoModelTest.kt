/*
 * Checks the shared YoModel singleton under Robolectric: loading settings and remote config
 * through LoadTask and buildAsyncAccess, the group a location gets when it is selected, how saves
 * are batched and reported by saveWatcher, and how the rate page falls back from the store app to
 * a web page. All tests use one model per JVM, so state leaks between them. The tests idle the
 * main looper to flush saves that earlier steps queued, and the first test resets the debug flags
 * it turns on.
 */
package yo.lib.mp.model

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import app.Core
import location.Location
import location.LocationInfoFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import reportweather.ReportWeatherSettings
import rs.core.MpLogger
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.UserWeatherOptions

@RunWith(RobolectricTestRunner::class)
class YoModelTest {
    /**
     * Runs every task posted to the main looper up to the current clock; in these tests saves and
     * vacancy callbacks happen only here.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun loadReadsSettingsAndAccessWaitsOnlyWhileLoading() {
        // The settings are written before the load task is built so that the load reads them; the
        // idle below flushes the save these writes queue.
        Core.settings.setValue("options.debug.isDebugMode", true)
        Core.settings.setValue("defaultLandscapeId", "seaside")
        idle()
        val task = YoModel.LoadTask()
        YoModel.loadTask = task
        // The assertions below expect that building access while a load task is pending completes
        // that task within this call and clears YoModel.loadTask.
        val access = YoModel.buildAsyncAccess()
        assertTrue(access.isReady)
        assertTrue(task.isSuccess)
        assertNull(YoModel.loadTask)
        assertTrue(DebugOptions.isDebugMode)
        assertTrue(MpLogger.rd)
        assertEquals("seaside", YoModel.landscapeManager.defaultLandscapeId)
        // The remote config must hold 10 for this key after loading; the radar tests set the same
        // value in tearDown.
        assertEquals(10L, YoModel.remoteConfig.getLongParameter("radar_capabilities_expired_timeout_min"))
        // With no load task pending, a new access is also ready at once.
        assertTrue(YoModel.buildAsyncAccess().isReady)
        // Global flags are put back so later tests in the same JVM don't run in debug mode.
        DebugOptions.isDebugMode = false
        MpLogger.rd = false
        idle()
    }

    @Test
    fun selectedLocationOtherThanDefaultLandscapeGoesGlobal() {
        val locations = YoModel.locationManager
        // The location manager's own load task is started before any location is added.
        locations.loadTask.start()
        locations.add(Location("gn:1", "Home"))
        locations.add(Location("gn:2", "Away"))
        locations.add(Location(LandscapeManager.DEFAULT_LANDSCAPE_ID, "Village"))
        // The first location added, gn:1, is the one resolveHomeId returns.
        assertEquals("gn:1", locations.resolveHomeId())
        locations.selectLocation("gn:2")
        assertEquals("gn:2", locations.getSelectedLocationId())
        // Selecting gn:2 sets its group to "#global", while the home location's group stays null;
        // selecting the default landscape id leaves that location's group null.
        assertEquals("#global", LocationInfoFactory.get("gn:2").group)
        assertNull(LocationInfoFactory.get("gn:1").group)
        locations.selectLocation(LandscapeManager.DEFAULT_LANDSCAPE_ID)
        assertNull(LocationInfoFactory.get(LandscapeManager.DEFAULT_LANDSCAPE_ID).group)
        // An id that was never added makes selectLocation throw.
        assertTrue(runCatching { locations.selectLocation("gn:9") }.isFailure)
        idle()
    }

    @Test
    fun savesInOneBatchReportOneDeltaAndVacancyWaitsForThem() {
        idle()
        val deltas = mutableListOf<String>()
        // Each save batch is recorded as its delta's string, for example "options, weatherCache"
        // when two stores save in the same looper turn.
        YoModel.saveWatcher.onSaveFinish.add { deltas.add(it.toString()) }
        val vacant = mutableListOf<String>()
        // whenVacant does not run the callback inline even when nothing is pending; it runs only
        // on the next idle.
        YoModel.saveWatcher.whenVacant { vacant.add("idle") }
        assertTrue(vacant.isEmpty())
        idle()
        assertEquals(listOf("idle"), vacant)

        // Two option fields and the weather cache change before one idle, which gives a single
        // delta naming both stores; the second vacancy callback runs only after that save.
        UserWeatherOptions.reportCount = 3
        UserWeatherOptions.keepWeatherMs = 60000L
        ReportWeatherSettings.get().store.setWeather("clear")
        ReportWeatherSettings.get().store.save()
        YoModel.saveWatcher.whenVacant { vacant.add("after saves") }
        idle()
        assertEquals(listOf("options, weatherCache"), deltas)
        assertEquals(listOf("idle", "after saves"), vacant)
        assertEquals(3, Core.settings.getValue("options.userWeather.reportCount"))

        // Adding a location produces a separate batch whose delta is "locations".
        YoModel.locationManager.add(Location("gn:1", "Home"))
        idle()
        assertEquals(listOf("options, weatherCache", "locations"), deltas)
    }

    @Test
    fun ratePageOpensStoreAppElseWebPage() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val app = shadowOf(activity.application)
        // With checkActivities on, startActivity throws for an intent that no activity resolves,
        // so the browser registered below for https VIEW intents is what lets the web fallback
        // start.
        app.checkActivities(true)
        val browser = android.content.ComponentName("browser", "Browser")
        shadowOf(activity.packageManager).addActivityIfNotPresent(browser)
        shadowOf(activity.packageManager).addIntentFilterForActivity(browser,
            android.content.IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        // No activity handles the store URL yet, so openStoreRatePage opens the https store page
        // with the id query.
        YoModelHelper.openStoreRatePage(activity)
        val web = shadowOf(activity).nextStartedActivity.data!!
        assertEquals("play.google.com", web.host)
        assertEquals("yo.app", web.getQueryParameter("id"))

        // Once a resolver exists for the store rate-page URL, the next call starts the market: URI
        // instead.
        val store = Intent(Intent.ACTION_VIEW, Uri.parse(StoreUtil.getProductRatePageUrl()))
        shadowOf(activity.packageManager).addResolveInfoForIntent(store, resolveInfo("store"))
        YoModelHelper.openStoreRatePage(activity)
        assertEquals(Uri.parse("market://details?id=yo.app"), shadowOf(activity).nextStartedActivity.data)
    }

    /**
     * Builds a ResolveInfo whose activity package and activity name are both the given string.
     */
    private fun resolveInfo(name: String) = ResolveInfo().apply {
        activityInfo = ActivityInfo().apply { packageName = name; this.name = name }
    }
}
