/*
 * Reports whether the device's default locale has the language code "ru".
 */
package locale

import java.util.Locale

object LocaleInfo {
    fun isRussian(): Boolean = Locale.getDefault().language == "ru"
}
