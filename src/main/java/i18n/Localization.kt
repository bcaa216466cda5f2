package i18n

/** English is the source language: the key is the text. */
object Localization {
    fun translate(key: String): String = key
}

fun translate(key: String): String = Localization.translate(key)
