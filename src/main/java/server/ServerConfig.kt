package server

import app.Core

/** The app's server domain, set in the app's settings. */
object ServerConfig {
    fun getDomain(): String = Core.settings.getValue("serverDomain") as String? ?: "weather.example"
}
