/*
 * Robolectric tests of the alert list and alert details screens, run against a local
 * WeatherServer. setUp gives area1 two alerts and area2 none, then points the global
 * WeatherServerClient.url at the started server. tearDown calls finishSaves before it stops the
 * server. Each test builds an activity through list or details, whose intent carries "abstractId"
 * and, for details, "alertId". It then polls with waitFor, because the content arrives after
 * setup() returns.
 */
package yo.weather.ui.mp

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import screen.R
import weather.WeatherServerClient
import weatherserver.WeatherServer

@RunWith(RobolectricTestRunner::class)
class WeatherAlertActivityTest {
    private val server = WeatherServer()

    @Before
    fun setUp() {
        // flood has headline, body and keywords besides its description, while frost has only a
        // title and description; the tests rely on this to tell an alert with details from one
        // without.
        val flood = JSONObject().put("id", "flood").put("title", "Flood warning").put("headline", "River levels rise")
            .put("description", "Short").put("body", "Long text").put("keywords", JSONArray(listOf("wind", "flood")))
        val frost = JSONObject().put("id", "frost").put("title", "Frost").put("description", "Cold night")
        server.putArea("area1", "North Valley", listOf(flood, frost))
        server.putArea("area2", "South Hills", emptyList())
        // The activities read this global url, so it must be set before any activity is built.
        WeatherServerClient.url = server.start().url
    }

    @After
    fun tearDown() {
        finishSaves()
        server.stop()
    }

    /**
     * setup() runs the activity through create, start, resume and first layout, so the load has
     * already begun when this returns.
     */
    private fun list(area: String) = Robolectric.buildActivity(WeatherAlertListActivity::class.java,
        Intent().putExtra("abstractId", area)).setup().get()

    private fun details(alertId: String) = Robolectric.buildActivity(WeatherAlertActivity::class.java,
        Intent().putExtra("abstractId", "area1").putExtra("alertId", alertId)).setup().get()

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id)

    @Test
    fun listShowsAreaCardsAndOpensDetailsOfAlertWithDetails() {
        val activity = list("area1")
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler_view)
        waitFor { recycler.adapter != null }
        // The adapter is attached later, and without a measure and layout pass the RecyclerView
        // has no child views, so getChildAt would return null; 1000×2000 px leaves room for both
        // rows.
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1000, 2000)
        assertEquals("North Valley", text(activity.window.decorView, R.id.area_name).text)
        // The status view stays hidden when the area has alerts.
        assertEquals(View.GONE, text(activity.window.decorView, R.id.status).visibility)
        assertEquals(2, recycler.adapter!!.itemCount)
        val first = recycler.getChildAt(0)
        val second = recycler.getChildAt(1)
        assertEquals("Flood warning", text(first, R.id.alert_title).text)
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.details_arrow).visibility)
        assertEquals(View.GONE, second.findViewById<View>(R.id.details_arrow).visibility)
        second.performClick()
        // nextStartedActivity removes the intent it returns, so each later check sees only
        // activities started after it.
        assertNull(shadowOf(activity).nextStartedActivity)
        first.performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(WeatherAlertActivity::class.java.name, next.component!!.className)
        assertEquals("area1", next.getStringExtra("abstractId"))
        assertEquals("flood", next.getStringExtra("alertId"))
        // The row recycled for the alert without details opens nothing.
        recycler.adapter!!.onBindViewHolder(recycler.getChildViewHolder(first), 1)
        // Binding position 1 (frost) into the first row's holder checks that the click follows the
        // alert bound last, not the row's first alert.
        first.performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun emptyAndUnknownAreasShowTheirStatus() {
        val empty = list("area2")
        val status = text(empty.window.decorView, R.id.status)
        waitFor { status.text.isNotEmpty() }
        assertEquals("No weather alerts", status.text)
        // "nowhere" is not registered on the server, and the screen shows "Error" rather than the
        // empty message.
        val unknown = list("nowhere")
        val status2 = text(unknown.window.decorView, R.id.status)
        waitFor { status2.text.isNotEmpty() }
        assertEquals("Error", status2.text)
    }

    @Test
    fun detailsShowHeadlineSortedKeywordsAndBodyInsteadOfDescription() {
        val root = details("flood").window.decorView
        waitFor { text(root, R.id.headline).text.isNotEmpty() }
        assertEquals("River levels rise", text(root, R.id.headline).text)
        // Keywords were given as wind, flood and come back sorted and joined with ", ".
        assertEquals("flood, wind", text(root, R.id.keywords).text)
        assertEquals("Long text", text(root, R.id.body).text)
        // When a body is present, the description view is left empty.
        assertEquals("", text(root, R.id.description).text.toString())
        assertEquals("North Valley", text(root, R.id.area_name).text)
    }

    @Test
    fun detailsOfUnknownAlertShowOnlyTheStatus() {
        // "gone" is not among area1's alerts, yet the area name still loads; the test waits on it
        // and then finds the status hidden and the alert fields empty.
        val root = details("gone").window.decorView
        waitFor { text(root, R.id.area_name).text.isNotEmpty() }
        assertEquals(View.GONE, text(root, R.id.status).visibility)
        assertEquals("", text(root, R.id.headline).text.toString())
        assertEquals("", text(root, R.id.alert_title).text.toString())
    }
}
