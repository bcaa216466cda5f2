package z4

import rs.core.RsError

/** A trace of one request; a debug session may set a factory to follow requests or send them to another server. */
interface Progress {
    fun getBaseUrl(): String?

    fun finish(isSuccess: Boolean, error: RsError?)

    fun interface Factory {
        fun create(name: String): Progress
    }

    companion object {
        var installedFactory: Factory? = null

        fun factory(): Factory? = installedFactory
    }
}
