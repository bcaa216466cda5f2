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
