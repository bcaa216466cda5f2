/*
 * Tests YoRadar against a LocalRadarServer: it gets a token and then capabilities, and it reuses
 * each while valid. The tests also cover failure on refused credentials or a token the server does
 * not know, the rules for showing radar per location, and the static URL, time-list and
 * config-string helpers. Credentials reach the radar through remote config as Base64, and the
 * server URL through DebugOptions.mapServerUrl. YoModel.radar is shared, so tearDown stops the
 * server and resets the URL, the capabilities timeout and the token.
 */
package yo.lib.mp.model.radar

import android.os.Looper
import android.util.Base64
import location.Location
import location.LocationInfoFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import radarserver.LocalRadarServer
import rs.core.json.JsonHelper
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions

@RunWith(RobolectricTestRunner::class)
class YoRadarTest {
    private val radar = YoModel.radar
    private var server: LocalRadarServer? = null

    /**
     * Starts a new server, first stopping any earlier one, and points the radar at its URL.
     */
    private fun serve(lifetimeSec: Long = 3600) = LocalRadarServer("viewer", "s3cret", lifetimeSec).also {
        server?.stop()
        server = it
        it.start()
        DebugOptions.mapServerUrl = it.url
    }

    /**
     * Stores user and password Base64-encoded with NO_WRAP under the remote config keys;
     * parseConfigString is what reads such values back.
     */
    private fun credentials(user: String, password: String) {
        val config = YoModel.remoteConfig
        config.setValue("network_id_new", Base64.encodeToString(user.toByteArray(), Base64.NO_WRAP))
        config.setValue("content_provider_id_new", Base64.encodeToString(password.toByteArray(), Base64.NO_WRAP))
    }

    /**
     * isLoading must be true exactly while the new task is unfinished. The loop sleeps 5 ms and
     * idles the main looper until the task finishes or 10 s pass, so work that the task posts to
     * the main looper can run.
     */
    private fun load(): CapabilitiesLoadTask {
        val task = radar.load()
        assertEquals(!task.isFinished, radar.isLoading)
        val deadline = System.currentTimeMillis() + 10000
        while (!task.isFinished && System.currentTimeMillis() < deadline) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Loading must be over after the wait, even if it timed out.
        assertFalse(radar.isLoading)
        return task
    }

    @After
    fun tearDown() {
        server?.stop()
        DebugOptions.mapServerUrl = null
        YoModel.remoteConfig.setValue("radar_capabilities_expired_timeout_min", "10")
        radar.authenticationData = null
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun loadGetsTokenThenCapabilitiesAndReusesThem() {
        radar.authenticationData = null
        YoModel.remoteConfig.setValue("radar_capabilities_expired_timeout_min", "10")
        val server = serve()
        credentials("viewer", "s3cret")
        // A first load asks once for a token and once for capabilities.
        assertTrue(load().isSuccess)
        assertEquals(1, server.authCount)
        assertEquals(1, server.capabilitiesCount)
        assertTrue(radar.isAuthenticationDataValid)
        // The radar layer served by the local server has 12 times, and getCurrent returns the one
        // at index 5.
        val times = checkNotNull(radar.getCapabilities()).data.layers.getValue("radar")
        assertEquals(12, times.available.size)
        assertEquals(times.available[5], times.getCurrent())

        // A second load within the timeout makes no requests at all.
        load()
        assertEquals(1, server.authCount)
        assertEquals(1, server.capabilitiesCount)

        // A token that is gone is asked again while the capabilities are still fresh; the new one is kept.
        radar.authenticationData = null
        assertTrue(load().isSuccess)
        assertEquals(2, server.authCount)
        assertEquals(1, server.capabilitiesCount)
        assertTrue(radar.isAuthenticationDataValid)

        // Capabilities expire at once: the token is reused, the capabilities are asked again.
        YoModel.remoteConfig.setValue("radar_capabilities_expired_timeout_min", "0")
        assertTrue(load().isSuccess)
        assertEquals(2, server.authCount)
        assertEquals(2, server.capabilitiesCount)
    }

    @Test
    fun refusedCredentialsOrUnknownTokenGiveNoResult() {
        radar.authenticationData = null
        YoModel.remoteConfig.setValue("radar_capabilities_expired_timeout_min", "0")
        val server = serve()
        credentials("viewer", "wrong")
        // A wrong password leaves no token and null result, and capabilities are never requested.
        val refused = load()
        assertFalse(refused.isSuccess)
        assertNull(refused.result)
        assertNull(radar.authenticationData)
        assertEquals(0, server.capabilitiesCount)

        credentials("viewer", "s3cret")
        assertTrue(load().isSuccess)
        // A new server knows none of the tokens given before; the token is kept until it expires.
        val restarted = serve()
        val rejected = load()
        assertFalse(rejected.isSuccess)
        // Against the restarted server the kept token is sent without a new auth request, and the
        // one capabilities request fails. The radar then holds no capabilities but still calls its
        // token valid.
        assertEquals(0, restarted.authCount)
        assertEquals(1, restarted.capabilitiesCount)
        assertNull(radar.getCapabilities())
        assertTrue(radar.isAuthenticationDataValid)
    }

    @Test
    fun radarShownForRadarLocationsAndRegions() {
        val manager = YoModel.locationManager
        // gn:1 has radar; gn:2 and gn:3 have none and differ only in region.
        manager.add(Location("gn:1", "Radar town", hasRadar = true))
        manager.add(Location("gn:2", "In region", regionId = "europe"))
        manager.add(Location("gn:3", "Elsewhere", regionId = "antarctica"))
        val (radarTown, inRegion, elsewhere) = listOf("gn:1", "gn:2", "gn:3").map { LocationInfoFactory.get(it) }
        assertTrue(YoRadar.isRadarAvailable(radarTown))
        assertFalse(YoRadar.isRadarAvailable(inRegion))
        // A location with radar and one in the europe region both get radar_grey, and the other
        // region gets map_grey. The labels for gn:2 and gn:3 are "Radar" and "Map", although gn:2
        // is not radar-available.
        assertEquals(listOf("radar_grey", "radar_grey", "map_grey"), listOf(radarTown, inRegion, elsewhere).map { YoRadar.findRadarIconId(it) })
        assertEquals(listOf("Radar", "Map"), listOf(inRegion, elsewhere).map { YoRadar.findRadarLabel(it) })
        // With this flag true, even the location outside the region counts as radar-available; it
        // is set back to false because remote config is shared.
        YoModel.remoteConfig.setValue("foreca_radar_enabled", "true")
        assertTrue(YoRadar.isRadarAvailable(elsewhere))
        YoModel.remoteConfig.setValue("foreca_radar_enabled", "false")
    }

    @Test
    fun urlsTimesAndConfigStrings() {
        // A trailing slash on the base is not doubled, and for user "u&" the expected URL carries
        // just "u".
        assertEquals("http://h/authorize/token?user=u&password=p", RadarServer.buildAuthUrl("http://h", "u", "p"))
        assertEquals("http://h/authorize/token?user=u&password=p", RadarServer.buildAuthUrl("http://h/", "u&", "p"))
        assertEquals("http://h/api/v1/capabilities", RadarServer.buildCapabilitiesUrl("http://h/"))

        // getCurrent returns available[current]: current 1 gives "t2", and current 2 is past the
        // end and gives null. With no "current" field and an empty list, current is -1, and a
        // missing "updated" or "available" makes parseJson return null.
        val times = checkNotNull(TimesData.parseJson(checkNotNull(JsonHelper.parse("""{"updated":"t2","current":1,"available":["t1","t2"]}"""))))
        assertEquals("t2", times.getCurrent())
        times.current = 2
        assertNull(times.getCurrent())
        assertEquals(-1, TimesData.parseJson(checkNotNull(JsonHelper.parse("""{"updated":"t","available":[]}""")))!!.current)
        assertNull(TimesData.parseJson(checkNotNull(JsonHelper.parse("""{"available":["t"]}"""))))
        assertNull(TimesData.parseJson(checkNotNull(JsonHelper.parse("""{"updated":"t"}"""))))

        assertEquals("viewer", YoRadar.parseConfigString("dmlld2Vy"))
        // Text that is not Base64 gives null instead of throwing.
        assertNull(YoRadar.parseConfigString("not base64!"))
    }
}
