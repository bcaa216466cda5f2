package yo.weather.ui.mp

import android.os.Looper
import location.Location
import org.robolectric.Shadows.shadowOf
import yo.lib.mp.model.YoModel

/** The model is one per test JVM: each test starts from its own locations, the first one selected. */
fun useLocations(vararg locations: Location) {
    val store = YoModel.locationManager.locations.current()
    store.list.clear()
    store.homeId = null
    store.selectedId = null
    locations.forEach { YoModel.locationManager.add(it) }
}

/** Runs the main looper until the weather server's answer has been handled. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Lays the whole list out, so every row has its view holder. */
fun row(recycler: androidx.recyclerview.widget.RecyclerView, position: Int): android.view.View {
    val spec = android.view.View.MeasureSpec.makeMeasureSpec(20_000, android.view.View.MeasureSpec.EXACTLY)
    recycler.measure(spec, spec)
    recycler.layout(0, 0, 20_000, 20_000)
    return recycler.findViewHolderForAdapterPosition(position)!!.itemView
}

/** Saves write on a later turn of the main loop; the next test must not find them pending. */
fun finishSaves() = shadowOf(Looper.getMainLooper()).idle()
