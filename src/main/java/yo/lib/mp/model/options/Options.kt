package yo.lib.mp.model.options

import yo.core.options.OptionsNode

object UserWeatherOptions : OptionsNode("userWeather") {
    var reportCount: Int by option(0)
    var keepWeatherMs: Long by option(15 * 60 * 1000L)
}

object LicenseOptions : OptionsNode("license")

object UiOptions : OptionsNode("ui")

object SoundOptions : OptionsNode("sound")

object GameOptions : OptionsNode("game")

object EggHuntOptions : OptionsNode("eggHunt")

object BillingOptions : OptionsNode("billing")

object DebugOptions : OptionsNode("debug") {
    var isDebugMode: Boolean by option(false)
    /** The radar server's base URL, when set it is used as is. */
    var mapServerUrl: String? by option(null)
    /** A radar server name on the app's domain. */
    var mapServerName: String? by option(null)
}
