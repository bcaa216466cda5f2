/*
 * Shows a bundled HTML about page in a WebView, under a progress dialog that closes when loading
 * reaches 100. The page is read from assets, chosen by locale, and loaded as a string. Its scripts
 * call into JsBridge, exposed as javaApi, to fetch localized strings and to flip debug mode.
 * Creation finishes the activity if the layout cannot be set. Destruction dismisses any dialog
 * still showing and destroys the WebView.
 */
package yo.ui.settings

import about.AboutIds
import about.AboutLayouts
import aboutinfo.AboutStrings
import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import base.BaseAsyncActivity
import log.ErrorReporter
import i18n.Localization
import insets.InsetsHelper
import locale.LocaleInfo
import res.BoolValues
import rs.core.severe
import streams.StreamUtils
import threading.Threads
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import java.io.IOException

@SuppressLint("SetJavaScriptEnabled")
class AboutActivity : BaseAsyncActivity(YoModel.buildAsyncAccess()) {
    private lateinit var progressDialog: ProgressDialog
    private var destroyed = false
    private val strings = AboutStrings()

    /**
     * Drives the progress dialog from WebView load progress, so it relies on progressDialog being
     * assigned in doCreateActivity before loading starts.
     */
    private inner class ProgressChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            val dialog = progressDialog
            dialog.setProgress(newProgress)
            if (newProgress == 100) {
                dialog.dismiss()
            }

            super.onProgressChanged(view, newProgress)
        }
    }

    private inner class JsBridge(context: Context?) {
        @JavascriptInterface
        fun getBuildVersion(): String {
            return strings.getBuildVersion()
        }

        @JavascriptInterface
        fun getForPdaString(): String {
            return strings.getForPdaString()
        }

        @JavascriptInterface
        fun getMadeInRussia(): String {
            return strings.getMadeInRussia()
        }

        @JavascriptInterface
        fun getFacebookString(): String {
            return strings.getFacebookString()
        }

        @JavascriptInterface
        fun enableDebug() {
            // The flag is toggled, not set, so two calls from the page restore the previous mode.
            // The toggle is posted to the main thread because JavaScript interface methods run on
            // a WebView background thread, while finish() is called directly.
            Threads.mainThread().post {
                DebugOptions.isDebugMode = !DebugOptions.isDebugMode
            }
            finish()
        }
    }

    override fun doCreateActivity(savedInstanceState: Bundle?) {
        try {
            setContentView(AboutLayouts.aboutActivity)
        } catch (t: UnsatisfiedLinkError) {
            finish()
            return
        } catch (e: Exception) {
            severe(e)
            finish()
            return
        }

        InsetsHelper.applyHeaderInsets(this, findViewById(AboutIds.appBar))
        val actionBar = supportActionBar ?: error("Required value was null.")
        actionBar.setDisplayHomeAsUpEnabled(true)
        title = Localization.translate("About")
        val webView = findViewById<View>(AboutIds.webView) as WebView
        val contentFolder = "about"
        // Russian locales get the short Russian page, and every other locale gets about.html.
        val aboutFileName = if (LocaleInfo.isRussian()) "about_ru_short.html" else "about.html"

        val instream = try {
            assets.open("$contentFolder/$aboutFileName")
        } catch (e: IOException) {
            ErrorReporter.report(e)
            null
        }

        val data = StreamUtils.readString(instream!!)
        webView.webChromeClient = ProgressChromeClient()
        val bridge = JsBridge(applicationContext)
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(bridge, "javaApi")
        // isForceDarkAllowed exists only from Android Q, and it is set only when the dark theme
        // resource flag is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val isDarkTheme = resources.getBoolean(BoolValues.darkTheme)
            if (isDarkTheme) {
                webView.isForceDarkAllowed = true
            }
        }
        val progressDialog = ProgressDialog(this).apply {
            setMessage(Localization.translate("Please wait..."))
        }
        // Stored in the field before loading begins, so ProgressChromeClient can reach it once
        // progress callbacks arrive.
        this.progressDialog = progressDialog
        progressDialog.setProgress(0)
        progressDialog.show()
        // The base URL points into the asset folder, so relative links in the page resolve there.
        webView.loadDataWithBaseURL("file:///android_asset/$contentFolder/about.html", data!!, "text/html", "utf-8", null)

        val topInset = InsetsHelper.getTopInset(this)
        val rootView = findViewById<View>(android.R.id.content)
        rootView.setPadding(
            rootView.paddingLeft,
            topInset,
            rootView.paddingRight,
            rootView.paddingBottom
        )
    }

    override fun doDestroyActivity() {
        destroyed = true
        // A page left before it loaded still shows the wait dialog.
        if (::progressDialog.isInitialized) progressDialog.dismiss()
        (findViewById<View>(AboutIds.webView) as WebView).destroy()
    }

    companion object
}
