/*
 * Debug helpers for MainFragment that exercise app features: a guide test run, landscape cards
 * opened by id and by comment link, the organizer with scroll extras, and Google sign-in through
 * Credential Manager. Sign-in runs as a chain. showSignInDialog inflates a dialog with a sign-in
 * button, and a click builds a GetCredentialRequest with a fresh nonce. It then launches signIn on
 * the main scope, which reports the outcome by toast and log. runTests does its work only when
 * MpLogger.rd is set.
 */
package app.main

import android.app.Activity
import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.gms.common.SignInButton
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import coroutine.AppScopes
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import rs.core.MpLogger
import rs.core.p
import rs.core.severe
import server.ServerConfig
import yo.activity.guide.Guide
import yo.app.R
import java.security.SecureRandom
import java.util.Base64

class TestController(private val fragment: MainFragment) {
    private var seed = 3143256

    private val win
        get() = fragment.win

    fun onStart() {
    }

    /**
     * Requires an attached fragment, because a null activity makes the cast throw.
     */
    private fun getActivity(): Activity = fragment.activity as Activity

    fun runTests() {
        // Without the rd flag this only logs that the test finished.
        if (MpLogger.rd) {
            win.threadController.post { win.model.currentLocation.landscape }
            showSignInDialog()

            win.threadController.post { }
        }
        p("TestController", "test: finished!")
    }

    fun ensureDebugFlag() {
        MpLogger.rd
    }

    /**
     * The guide is marked as a test run, forced and restartable before the window's guide
     * controller starts it.
     */
    fun openAndroidGuide() {
        val host = win.guideController
        val guide = Guide(host)
        guide.isTestRun = true
        guide.setForced(true)
        guide.setRestartable(true)
        host.startGuide(guide)
    }

    fun openRateApp() {
        // Passes a native id, so createCard takes the native thumbnail branch and no comment is
        // attached.
        fragment.landscapeCardController.openLandscapeCard("com.yowindow.ocean", null)
    }

    fun openCommentLink() {
        // The parser turns the part after "commento-" into the comment, and the numeric last
        // segment keeps the URL as the landscape id.
        val url: String = "http://landscape." + ServerConfig.getDomain() + "/l/634#commento-db1dd97f031ec47e51d863af21e2088dac75a7fa3ddedf03adb0da351f54d923"
        fragment.landscapeCardController.openFromUrl(url)
    }

    fun openLandscapeWithScroll() {
        var urlTo: String = "http://landscape." + ServerConfig.getDomain() + "/l/2866"
        var map: MutableMap<String, Any> = HashMap<String, Any>()
        map.put("extra_scroll_to_landscape", urlTo)
        map.put("extra_scroll_to_middle", true)
        // Opens the organizer directly on the window rather than through LandscapeCardController,
        // so no reply parameters or analytics event are sent.
        fragment.onBeforeNativeWindowOpen2()
        fragment.win.openLandscapeOrganizer(urlTo, map)
    }

    private fun onSignInClicked(view: View) {
        val requestBuilder = GetCredentialRequest.Builder()
        val option = GetSignInWithGoogleOption.Builder("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
        // Each click builds a new request with its own nonce.
        val signInOption = option.setNonce(generateNonce()).build()
        val request = requestBuilder.addCredentialOption(signInOption).build()
        // signIn suspends, so it is launched on the main scope with the activity as context.
        AppScopes.getMainScope().launch { signIn(request, getActivity()) }
    }

    suspend fun signIn(request: GetCredentialRequest, context: Context) {
        val credentialHandler = CredentialManager.create(context)
        val errorMessage = "Sign in failed!"
        delay(250L)
        try {
            // getCredential suspends until the user finishes or the request fails. Both caught
            // exception types show the same toast but log different messages, and any other
            // exception is not caught here.
            val result = credentialHandler.getCredential(context, request)
            p(result.toString())
            Toast.makeText(context, "Sign in successful!", Toast.LENGTH_SHORT).show()
            p("(\u261e\uff9f\u30ee\uff9f)\u261e  Sign in Successful!  \u261c(\uff9f\u30ee\uff9f\u261c)")
        } catch (e: GetCredentialException) {
            Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show()
            severe("$errorMessage: Failure getting credentials")
        } catch (e: GoogleIdTokenParsingException) {
            Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show()
            severe("$errorMessage: Issue with parsing received GoogleIdToken")
        }
    }

    /**
     * Both branches give URL-safe Base64 without padding, so the format is the same on every API
     * level. java.util.Base64 exists only from API 26. With the default 32 bytes the result is 43
     * characters.
     */
    fun generateNonce(size: Int = 32): String {
        val bytes = ByteArray(size)
        SecureRandom().nextBytes(bytes)
        if (Build.VERSION.SDK_INT >= 26) {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        }
        return android.util.Base64.encodeToString(bytes, android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP or android.util.Base64.NO_PADDING)
    }

    private fun showSignInDialog() {
        // requireActivity throws if the fragment is detached, and only the button's click starts
        // the sign-in.
        val builder = AlertDialog.Builder(fragment.requireActivity())
        val view = LayoutInflater.from(fragment.requireActivity()).inflate(R.layout.sign_in_services, null)
        val googleSignInButton = view.findViewById<SignInButton>(R.id.google_sign_in_button)
        googleSignInButton.setOnClickListener { view -> onSignInClicked(view) }
        builder.setView(view)
        builder.show()
    }
}
