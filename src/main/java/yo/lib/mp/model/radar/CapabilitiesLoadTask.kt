/*
 * Loads radar authentication and capabilities as one composite task, reusing values cached in
 * YoModel.radar while they are still fresh. doInit either reuses a valid cached token or adds an
 * auth request as a child task. Once a token exists, requestCapabilitiesIfNeeded either reuses
 * cached capabilities or adds a capabilities request that carries the Bearer header. The result
 * object builds up in steps: authentication data is set first, and capabilities are filled in
 * later on that same object. A failure in either request returns silently, leaving result null or
 * only partly filled.
 */
package yo.lib.mp.model.radar

import C4.Platform
import rs.core.json.JsonHelper
import rs.core.log
import rs.core.task.Task
import t4.timeMs
import yo.lib.mp.model.YoModel
import z4.RadarRequests
import z4.AuthRequest
import z4.HttpRequest

class CapabilitiesLoadTask(private val baseUrl: String, private val user: String, private val password: String) : Task() {
    /**
     * Null until a token is obtained, and capabilities may stay null if that step fails, so
     * readers such as YoRadar.handleLoadTaskFinished check each part separately.
     */
    var result: CapabilitiesLoadTaskResult? = null
        private set

    override fun doInit() {
        check(baseUrl.isNotEmpty())
        if (YoModel.radar.isAuthenticationDataValid) {
            log("YoRadar", "using cached token ...")
            // Result must be set before the capabilities step, because requestCapabilities reads
            // the header value from it through checkNotNull.
            result = CapabilitiesLoadTaskResult(YoModel.radar.authenticationData, null)
            requestCapabilitiesIfNeeded()
        } else {
            requestAuthToken()
        }
    }

    private fun requestAuthToken() {
        log("YoRadar", "requestAuthToken")
        check(baseUrl.isNotEmpty())
        val url = RadarServer.buildAuthUrl(baseUrl, user, password)
        // Android below API 21 gets a fixed auth URL
        val authUrl = if (Platform.isAndroid() && Platform.sdkVersion() < 21) {
            "http://radar.weather.example/authorize/hlep"
        } else {
            url
        }
        val request = RadarRequests.authRequest(authUrl, "")
        val onFinish = { _: Any? ->
            handleAuthTaskFinish(request)
            Unit
        }
        request.onFinishSignal.add(onFinish)
        add(request)
    }

    private fun handleAuthTaskFinish(request: AuthRequest) {
        val error = request.error
        val empty = request.text.isNullOrEmpty()
        log("YoRadar", "handleAuthTaskFinish error=$error, response empty=$empty")
        // On an error or empty body, result stays null on this path, so the caller gets no auth
        // data and no capabilities.
        if (request.error != null) return
        val text = request.text
        if (text.isNullOrEmpty()) return
        val json = JsonHelper.parse(text)
        val authData = AuthenticationData.parseJson(json)
        if (authData == null) {
            log("YoRadar", "auth token missing")
            return
        }
        if (authData.accessToken.isNullOrEmpty()) {
            log("YoRadar", "auth token missing")
            return
        }
        // This timestamp, together with expiresIn, drives YoRadar.isAuthenticationDataValid; for
        // example, expiresIn 3600 lets the token be reused for an hour after this moment.
        authData.timestamp = timeMs()
        authData.authHeaderValue = "Bearer ${authData.accessToken}"
        result = CapabilitiesLoadTaskResult(authData, null)
        requestCapabilitiesIfNeeded()
    }

    private fun requestCapabilitiesIfNeeded() {
        val capabilities = YoModel.radar.getCapabilities()
        // The same expiry check is also applied inside getCapabilities, which already returns null
        // for expired entries.
        if (capabilities != null && timeMs() - capabilities.timestamp < YoModel.radar.capabilitiesExpiredTimeoutMs) {
            log("YoRadar", "using cached capabilities ...")
            // Keeps the auth data from the earlier step and attaches the cached capabilities.
            result = CapabilitiesLoadTaskResult(result?.authenticationData, YoModel.radar.getCapabilities())
        } else {
            requestCapabilities()
        }
    }

    private fun requestCapabilities() {
        log("YoRadar", "requestCapabilities")
        val url = RadarServer.buildCapabilitiesUrl(baseUrl)
        val request = RadarRequests.capabilitiesRequest(url)
        // checkNotNull throws IllegalStateException if no header value is present, so this must
        // only run after result holds auth data.
        request.headers = mapOf(RadarServer.authorizationHeader to checkNotNull(result?.authenticationData?.authHeaderValue))
        val handleCaps = { _: Any? ->
            handleCapsTaskFinish(request)
            Unit
        }
        request.onFinishSignal.once(handleCaps)
        add(request)
    }

    private fun handleCapsTaskFinish(request: HttpRequest) {
        val error = request.error
        val empty = request.text.isNullOrEmpty()
        log("YoRadar", "handleCapsTaskFinish error=$error, response empty=$empty")
        if (request.error != null) return
        val text = request.text
        if (text.isNullOrEmpty()) {
            log("YoRadar", "handleCapsTaskFinish response null or empty")
            return
        }
        val json = JsonHelper.parse(text)
        val capsData = CapabilitiesData.parseJson(json)
        if (capsData == null) {
            log("YoRadar", "handleCapsTaskFinish invalid json")
            return
        }
        // Result already holds the auth data here, and the capabilities are stamped with the
        // current time for later expiry checks.
        result?.capabilities = Capabilities(capsData, timeMs())
    }
}
