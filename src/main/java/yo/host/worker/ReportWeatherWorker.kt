/*
 * Builds a weather report and posts it as JSON to the weather server's /reports path on a
 * background thread. Callers fill a ReportWeatherRequest through its setters and pass it to
 * schedule. Schedule cancels the earlier pending upload and submits a new worker to one shared
 * thread. The worker calls WeatherServerClient.post, which blocks, and its Boolean result lands in
 * the stored Future.
 */
package yo.host.worker

import android.content.Context
import org.json.JSONObject
import rs.core.log
import weather.WeatherServerClient
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** The user's weather report as it goes to the weather server. */
class ReportWeatherRequest {
    private var weatherId = ""
    private var keepMs = 0L
    private var gmt = 0L
    /**
     * The coordinates start as NaN, meaning unknown, until a setter supplies a value.
     */
    private var latitude = Double.NaN
    private var longitude = Double.NaN
    private var altitude = Double.NaN
    private var accuracy = Float.NaN
    private var locationId: String? = null

    fun setWeatherId(id: String) { weatherId = id }
    fun setKeepMs(ms: Long) { keepMs = ms }
    fun setGmt(v: Long) { gmt = v }
    fun getGmt() = gmt
    fun setLatitude(v: Double) { latitude = v }
    fun getLatitude() = latitude
    fun setLongitude(v: Double) { longitude = v }
    fun getLongitude() = longitude
    fun setAltitude(v: Double) { altitude = v }
    fun getAltitude() = altitude
    fun setAccuracy(v: Float) { accuracy = v }
    fun getAccuracy() = accuracy
    fun setLocationId(id: String?) { locationId = id }
    fun getLocationId() = locationId

    /** NaN (no measured accuracy) is left out, as JSON has no NaN. */
    fun toJson(): JSONObject = JSONObject()
        .put("weatherId", weatherId).put("keepMs", keepMs).put("gmt", gmt)
        .put("latitude", latitude).put("longitude", longitude).put("altitude", altitude)
        .put("accuracy", if (accuracy.isNaN()) null else accuracy.toDouble())
        .put("locationId", locationId)
}

/** Uploads a report off the main thread; a newer report or cancel drops one that has not gone yet. */
class ReportWeatherWorker(private val request: ReportWeatherRequest) {
    /**
     * Any exception from the post is logged and turned into false, so a failed upload never
     * escapes the executor.
     */
    fun doWork(): Boolean = try {
        WeatherServerClient.post("/reports", request.toJson())
        true
    } catch (e: Exception) {
        log("ReportWeatherWorker", "report failed: $e")
        false
    }

    companion object {
        /**
         * There is a single thread, so queued uploads run one at a time in the order they were
         * submitted.
         */
        private val executor = Executors.newSingleThreadExecutor()
        private var pending: Future<Boolean>? = null

        fun schedule(context: Context, request: ReportWeatherRequest) {
            cancel(context)
            pending = executor.submit<Boolean> { ReportWeatherWorker(request).doWork() }
        }

        fun cancel(context: Context) {
            // cancel(false) does not interrupt an upload that is already running. Either way, the
            // Future is then forgotten.
            pending?.cancel(false)
            pending = null
        }
    }
}
