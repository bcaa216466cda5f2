/*
 * Supplies the About page's texts: the installed version name and translated fixed phrases.
 */
package aboutinfo

import i18n.Localization
import runtime.AppContextHolder

/** The texts the About page asks the app for. */
class AboutStrings {
    fun getBuildVersion(): String {
        val context = AppContextHolder.appContext()
        // Reads this app's own package info; a missing version name gives an empty string.
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }

    fun getForPdaString(): String = Localization.translate("for Android phones and tablets")

    fun getMadeInRussia(): String = Localization.translate("Made in Russia")

    fun getFacebookString(): String = Localization.translate("Follow us on Facebook")
}
