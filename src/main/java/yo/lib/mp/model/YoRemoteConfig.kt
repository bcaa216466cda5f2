package yo.lib.mp.model

import rs.core.p

/**
 * Remote parameters. No remote config service runs in this build: values are the defaults from
 * remote_config_defaults.xml and whatever is set on top of them.
 */
class YoRemoteConfig {
    private val values = mutableMapOf<String, String>()

    fun start() {
        p("YoRemoteConfig.start()")
    }

    fun afterYoModelLoaded() {
        p("YoRemoteConfig.afterYoModelLoaded(), ${values.size} values")
    }

    fun setValue(key: String, value: String) {
        values[key] = value
    }

    fun getString(key: String): String? = values[key]

    fun getBoolean(key: String): Boolean = values[key].toBoolean()

    fun getLongParameter(key: String): Long = values[key]?.toLongOrNull() ?: 0L

    val isHttpsBroken: Boolean
        get() = getBoolean("https_broken")

    /** A base URL given by a request trace wins over the configured one. */
    fun buildForecaRadarBaseUrl(baseUrl: String?): String = baseUrl ?: getString("radar_base_url") ?: ""
}
