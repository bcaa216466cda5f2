package yo.lib.mp.model.server.ml

import app.Core
import server.ServerConfig
import z4.HttpRequest

/** Sends a JPEG photo to the sky-detection server; the answer is a PNG mask of the sky. */
class SkyMaskInferenceServerTask(photo: ByteArray) : HttpRequest(serverUrl() + "/sky/mask", "POST", photo) {
    init {
        headers = mapOf("Content-Type" to "image/jpeg")
    }

    /** Null when the server found no sky. */
    val maskByteArray: ByteArray?
        get() = bytes?.takeIf { it.isNotEmpty() }

    private companion object {
        /** The setting skyMaskServerUrl points the task at another server. */
        fun serverUrl() = Core.settings.getValue("skyMaskServerUrl") as String? ?: "https://ml.${ServerConfig.getDomain()}"
    }
}
