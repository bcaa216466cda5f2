package app

import location.LocationManager
import platform.AppSettings
import rs.core.MpLogger
import rs.core.p
import yo.core.options.OptionsStore
import yo.lib.mp.model.options.DebugOptions

object Core {
    val settings = AppSettings()
    val locationManager = LocationManager()
    val options: OptionsStore
        get() = OptionsStore.instance

    /** Billing runs where the platform gives a billing service. */
    var isBillingEnabled = true
    var isBillingRunning = false

    /** Counts launches in the settings. */
    fun initialize() {
        val count = settings.getValue("launchCount") as Int? ?: 0
        settings.setValue("launchCount", count + 1)
    }

    /** The debug switch follows the debug mode kept in the options. */
    fun onOptionsLoaded() {
        MpLogger.rd = DebugOptions.isDebugMode
        p("Core.onOptionsLoaded(), debug=${MpLogger.rd}")
    }
}
