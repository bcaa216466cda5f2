package yo.lib.mp.model.radar

import log.ErrorReporter

object RadarServer {
	private const val authPath = "authorize/token"
	private const val capabilitiesPath = "api/v1/capabilities"
	const val authorizationHeader = "Authorization"

	/**
	 * last() throws on an empty builder, so callers must append a non-empty base first.
	 */
	private fun appendIfMissing(builder: StringBuilder, c: Char) {
		if (builder.last() != c) {
			builder.append(c)
		}
	}

	fun buildAuthUrl(baseUrl: String, user: String, password: String): String {
		check(baseUrl.isNotEmpty())
		val sb = StringBuilder()
		sb.append(baseUrl)
		if (sb.isEmpty()) {
			ErrorReporter.putValue("baseUrl", baseUrl)
			throw IllegalStateException("buffer is empty")
		}
		appendIfMissing(sb, '/')
		sb.append(authPath)
		appendIfMissing(sb, '?')
		sb.append("user=")
		sb.append(user)
		appendIfMissing(sb, '&')
		sb.append("password=")
		sb.append(password)
		return sb.toString()
	}

	/**
	 * There is no emptiness check here, so an empty baseUrl makes appendIfMissing throw
	 * NoSuchElementException.
	 */
	fun buildCapabilitiesUrl(baseUrl: String): String {
		val sb = StringBuilder()
		sb.append(baseUrl)
		appendIfMissing(sb, '/')
		sb.append(capabilitiesPath)
		return sb.toString()
	}
}
