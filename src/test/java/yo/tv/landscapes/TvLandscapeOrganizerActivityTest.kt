/*
 * Launches TvLandscapeOrganizerActivity with extras that scroll to a remote landscape and carry
 * reply parameters, then reads the rows of its RecyclerView. The list shows the village id and the
 * remote id with " (card)" appended, and this holds after the activity is recreated. Clicking the
 * remote row finishes the activity with that landscape id in a result intent read by
 * ResultIntents.
 */
package yo.tv.landscapes

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import landscapes.NativeLandscapeRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import organizerresult.ResultIntents
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TvLandscapeOrganizerActivityTest {
    /**
     * The remote landscape id is both the scroll target and the value expected back as the result.
     */
    private val remoteId = "http://landscape.example.org/l/634"

    private fun intent() = Intent(RuntimeEnvironment.getApplication(), TvLandscapeOrganizerActivity::class.java)
        .putExtra("extra_scroll_to_landscape", remoteId)
        .putExtra("extra_scroll_to_middle", true)
        .putExtra("reply_to_comment_params", hashMapOf("comment" to "c1", "thumbnailUrl" to null))

    /**
     * Idles the looper, then measures and lays out the first RecyclerView exactly at 480x800 so
     * its children exist; every row is cast to TextView.
     */
    private fun rows(activity: Activity): List<TextView> {
        shadowOf(Looper.getMainLooper()).idle()
        val list = find(activity.window.decorView) as RecyclerView
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        return (0 until list.childCount).map { list.getChildAt(it) as TextView }
    }

    /**
     * Depth-first search that returns the first RecyclerView under the view, or null if there is
     * none.
     */
    private fun find(view: View): View? {
        if (view is RecyclerView) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))?.let { return it }
        return null
    }

    @Test
    fun pickingALandscapeReturnsItAlsoAfterRecreation() {
        val controller = Robolectric.buildActivity(TvLandscapeOrganizerActivity::class.java, intent()).setup()
        val shown = rows(controller.get()).map { it.text.toString() }
        assertEquals(listOf(NativeLandscapeRepository.VILLAGE_ID, "$remoteId (card)"), shown)

        // After the rebuild, the second row must still be the remote landscape, and clicking it
        // returns that id.
        controller.recreate()
        val activity = controller.get()
        rows(activity)[1].performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(remoteId, ResultIntents.getResult(shadowOf(activity).resultIntent)!!.landscapeId)
    }
}
