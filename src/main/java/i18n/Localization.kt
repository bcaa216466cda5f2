package i18n

/** The app's texts are keyed by their English wording; no other language table ships yet. */
object Localization {
    fun translate(key: String): String = key
}
