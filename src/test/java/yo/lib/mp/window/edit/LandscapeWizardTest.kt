/*
 * Drives LandscapeWizardActivity through its sky-mask page and pan page against a
 * LocalSkyMaskServer, feeding it a generated JPEG through a registered content URI. One test
 * covers a refused mask request that retries, the mask and photo written to the landscape
 * directory, panning by touch, returning to the sky page without a new request, and the final
 * save. The other covers skipping the mask and backing out. Server answers arrive asynchronously,
 * so waitFor polls while idling the main looper.
 */
package yo.lib.mp.window.edit

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import app.Core
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import skymaskserver.LocalSkyMaskServer
import timer.AutoRepeater
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class LandscapeWizardTest {
    /**
     * JUnit makes a new instance per test, so each test has its own server, stopped in tearDown.
     */
    private val server = LocalSkyMaskServer().also { it.start() }

    @After
    fun tearDown() = server.stop()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Checks the condition every 5 ms while idling the main looper for up to 10 s, then asserts it
     * so that a timeout fails the test.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(5)
            idle()
        }
        assertTrue(condition())
    }

    /** A photo with blue sky over green ground. */
    private fun launch(): LandscapeWizardActivity {
        // In the 40x30 image, rows 0 to 11 are blue and rows 12 to 29 green. It is JPEG-encoded,
        // served from a content URI and opened with an ACTION_VIEW intent.
        Core.settings.setValue("skyMaskServerUrl", server.url)
        val image = BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 40) for (y in 0 until 30) image.setRGB(x, y, if (y < 12) 0x3070E0 else 0x208020)
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
        val uri = Uri.parse("content://photos/1.jpg")
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStream(uri, ByteArrayInputStream(jpeg))
        return Robolectric.buildActivity(LandscapeWizardActivity::class.java, Intent(Intent.ACTION_VIEW, uri)).setup().get()
    }

    /**
     * Each event is at y 10 with down time 0; only x varies between calls.
     */
    private fun touch(nest: LandscapeNest, action: Int, x: Float) =
        nest.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 10f, 0))

    @Test
    fun skyMaskRetriedSavedThenPannedAndSaved() {
        // The server refuses the first mask request, so the retry button shows and Done stays
        // disabled. Idling for AutoRepeater.DELAY_MS lets the automatic retry fire, and that
        // second request succeeds.
        server.refusals = 1
        val activity = launch()
        val wizard = activity.wizard
        val view = checkNotNull(wizard.win.getSkyCutoutController().view)
        waitFor { view.retryButton.visibility == View.VISIBLE }
        assertFalse(view.doneButton.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AutoRepeater.DELAY_MS))
        waitFor { view.doneButton.isEnabled }
        assertEquals(View.GONE, view.retryButton.visibility)
        view.doneButton.performClick()
        waitFor { wizard.currentPage is PanPage }

        val info = LandscapeInfoCollection.get(wizard.requireLandscapeId())
        assertTrue(info.manifest.defaultView.wasSkyAutoMasked)
        // Pixel (5,2) lies in the sky rows and must be white (-1); pixel (5,25) lies in the ground
        // rows and must be opaque black.
        val mask = ImageIO.read(info.dir.resolve(LandscapeWizard.MASK))
        assertEquals(-1, mask.getRGB(5, 2))
        assertEquals(0xFF000000.toInt(), mask.getRGB(5, 25))
        assertArrayEquals(wizard.photoJpg!!.getBytes(), info.dir.resolve(LandscapeWizard.PHOTO).readBytes())
        assertEquals(2, server.requestCount)

        // Pan and crop: the hint shows until panned, the controls hide while the finger is down.
        assertEquals(View.VISIBLE, wizard.messageLabel.view.visibility)
        // Down at x 10 and move to x 25 give panX 25 − 10 = 15.
        touch(wizard.landscapeNest, MotionEvent.ACTION_DOWN, 10f)
        assertEquals(View.GONE, wizard.screen.getPrimaryControls().view.visibility)
        touch(wizard.landscapeNest, MotionEvent.ACTION_MOVE, 25f)
        assertEquals(View.GONE, wizard.messageLabel.view.visibility)
        touch(wizard.landscapeNest, MotionEvent.ACTION_UP, 25f)
        assertEquals(View.VISIBLE, wizard.screen.getSecondaryControls().view.visibility)
        assertEquals(15f, info.manifest.defaultView.panX)

        // Back to the sky page: the mask held is shown again, and Done with it goes on at once.
        wizard.screen.getSecondaryControls().view.performClick()
        idle()
        checkNotNull(wizard.win.getSkyCutoutController().view).doneButton.performClick()
        assertTrue(wizard.currentPage is PanPage)
        assertEquals(2, server.requestCount)

        // The primary control saves the manifest with panX 15.0 and finishes with RESULT_OK.
        wizard.screen.getPrimaryControls().view.performClick()
        idle()
        assertTrue(info.dir.resolve(LandscapeWizard.MANIFEST).readText().contains("\"panX\":15.0"))
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun skipSavesNoMaskAndBackLeaves() {
        val wizard = launch().wizard
        // Skipping still saves the photo, but it writes no mask and leaves wasSkyAutoMasked false.
        checkNotNull(wizard.win.getSkyCutoutController().view).skipButton.performClick()
        waitFor { wizard.currentPage is PanPage }
        val info = LandscapeInfoCollection.get(wizard.requireLandscapeId())
        assertTrue(info.dir.resolve(LandscapeWizard.PHOTO).exists())
        assertFalse(info.dir.resolve(LandscapeWizard.MASK).exists())
        assertFalse(info.manifest.defaultView.wasSkyAutoMasked)

        val other = launch()
        // Back on a second wizard's sky page cancels it and leaves no landscape directory; the
        // first wizard keeps its page.
        checkNotNull(other.wizard.win.getSkyCutoutController().view).backButton.performClick()
        assertTrue(other.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).resultCode)
        assertFalse(LandscapeInfoCollection.get(other.wizard.requireLandscapeId()).dir.exists())
        assertNotNull(wizard.currentPage)
    }
}
