/*
 * Keeps radar auth and capabilities state, checked on the main thread, and runs at most one
 * CapabilitiesLoadTask at a time. load() builds the base URL and credentials from remote config
 * and stores the running task. When the task finishes, load() clears it and copies any auth data
 * and capabilities from its result into this object. CapabilitiesLoadTask in turn reads
 * isAuthenticationDataValid, getCapabilities and capabilitiesExpiredTimeoutMs from here to decide
 * which requests to skip. Companion helpers choose radar or map icons and labels, and decode
 * Base64 config strings.
 */
package yo.lib.mp.model.radar

import rs.core.log
import rs.core.task.TaskUtil
import server.ServerConfig as Domains
import t4.mainThread
import t4.timeMs
import location.LocationInfo
import t6.RadarRegions
import i18n.Localization
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import z4.Base64Decoder
import z4.Progress

class YoRadar {
	/**
	 * Non-null while a load is running; it serves both as the isLoading flag and as the guard
	 * against starting a second load.
	 */
	private var loadTask: CapabilitiesLoadTask? = null
	private var cachedCapabilities: Capabilities? = null

	var authenticationData: AuthenticationData? = null
		get() = field
		set(value) {
			mainThread().check()
			field = value
		}

	val isLoading: Boolean
		get() {
			mainThread().check()
			return loadTask != null
		}

	fun load(): CapabilitiesLoadTask {
		mainThread().check()
		val result = loadTask
		// Repeated calls during a load get the same task instead of a second request.
		if (result != null) return result
		val progress = Progress.factory()?.create("Radar caps")
		val baseUrl = progress?.getBaseUrl()
		// Missing or undecodable config values become empty strings, which the task then uses as
		// user and password.
		val networkId = parseConfigString(YoModel.remoteConfig.getString("network_id_new") ?: "") ?: ""
		val contentProviderId = parseConfigString(YoModel.remoteConfig.getString("content_provider_id_new") ?: "") ?: ""
		val task = CapabilitiesLoadTask(buildBaseUrl(baseUrl), networkId, contentProviderId)
		loadTask = task
		task.setOnFinishCallbackFun {
			progress?.finish(task.isSuccess, task.error)
			// Cleared before the results are copied, so isLoading is already false when the
			// handler runs.
			loadTask = null
			handleLoadTaskFinished(task)
		}
		task.start()
		return task
	}

	val isAuthenticationDataValid: Boolean
		get() {
			val authData = authenticationData ?: return false
			// expiresIn is in seconds; for example, 3600 keeps the token valid for 3,600,000 ms
			// after its timestamp.
			return timeMs() - authData.timestamp < authData.expiresIn * 1000L
		}

	fun buildBaseUrl(baseUrl: String? = null): String {
		check(TaskUtil.isReady(YoModel.loadTask))
		// The debug URL comes first, then the debug server name on the configured domain, then the
		// URL from remote config.
		var result = DebugOptions.mapServerUrl ?: DebugOptions.mapServerName?.let { "http://$it.${Domains.getDomain()}" } ?: YoModel.remoteConfig.buildForecaRadarBaseUrl(baseUrl)
		if (YoModel.remoteConfig.isHttpsBroken) {
			result = result.replace("https://", "http://")
		}
		check(result.isNotEmpty())
		return result
	}

	private fun handleLoadTaskFinished(task: CapabilitiesLoadTask) {
		val result = task.result ?: return
		val authData = result.authenticationData
		if (authData != null) {
			// Only non-null parts overwrite stored values, so a failed step keeps the previous
			// data.
			authenticationData = authData
		}
		val capabilities = result.capabilities
		if (capabilities != null) {
			setCapabilities(capabilities)
		}
	}

	val capabilitiesExpiredTimeoutMs: Long
		get() = 60000L * YoModel.remoteConfig.getLongParameter("radar_capabilities_expired_timeout_min")

	private fun setCapabilities(capabilities: Capabilities) {
		mainThread().check()
		log(LOG_TAG, "capabilities updated")
		cachedCapabilities = capabilities
	}

	fun getCapabilities(): Capabilities? {
		mainThread().check()
		val result = cachedCapabilities
		if (result != null) {
			// Expired entries stay in cachedCapabilities but are reported as null.
			if (timeMs() - result.timestamp < capabilitiesExpiredTimeoutMs) return result
		}
		return null
	}

	companion object {
		const val LOG_TAG = "YoRadar"

		// Walks the bytes alongside the key; nothing is written back
		private fun xorBytes(bytes: ByteArray) {
			for (i in bytes.indices) {
				val b = bytes[i]
				"XOR_KEY_PLACEHOLDER_000000"[i % 26]
			}
		}

		fun isRadarAvailable(locationInfo: LocationInfo): Boolean {
			val hasRadar = locationInfo.hasRadar()
			// When the remote flag is on, every location counts as available whatever hasRadar
			// returns.
			return if (YoModel.remoteConfig.getBoolean("foreca_radar_enabled")) true else hasRadar
		}

		private fun isRadarAwareLocation(info: LocationInfo): Boolean {
			// Broader than hasRadar because membership in the region list also counts; it is used
			// only to pick the icon and label.
			return info.hasRadar() || RadarRegions.contains(info.getRegionId())
		}

		fun findRadarIconId(locationInfo: LocationInfo): String {
			return if (isRadarAwareLocation(locationInfo)) "radar_grey" else "map_grey"
		}

		fun findRadarLabel(locationInfo: LocationInfo): String {
			val mapLabel = Localization.translate("Map")
			return if (isRadarAwareLocation(locationInfo)) Localization.translate("Radar") else mapLabel
		}

		fun parseConfigString(input: String): String? {
			return try {
				// A null decode or any exception gives null; decodeToString reads the bytes as
				// UTF-8.
				val bytes = Base64Decoder.decode(input) ?: return null
				bytes.decodeToString()
			}
			catch (e: Exception) {
				null
			}
		}
	}
}
