package viewmodel

import alert.Alert
import alert.AlertReport
import androidx.lifecycle.ViewModel
import i18n.Localization
import rs.core.event.ObservableValue
import rs.core.log
import weather.WeatherServerClient
import java.net.URLEncoder

/** The alert list's view model: an area's alert report from the weather server. */
open class WeatherAlertListViewModel : ViewModel() {
    open val title: CharSequence = Localization.translate("Weather alerts")
    private val areaName = ObservableValue<String>(null)
    private val report = ObservableValue<AlertReport>(null)
    private var cleared = false

    fun areaName() = areaName

    fun report() = report

    fun load(abstractId: String) {
        WeatherServerClient.get("/alerts?area=" + URLEncoder.encode(abstractId, "UTF-8")) { json, e ->
            if (cleared) return@get
            val result = try {
                if (json != null) AlertReport.fromJson(json) else throw e!!
            } catch (t: Exception) {
                log("WeatherAlertListViewModel", "alerts for $abstractId: $t")
                AlertReport("error", null, emptyList())
            }
            result.areaName?.let { areaName.setValue(it) }
            report.setValue(result)
        }
    }

    override fun onCleared() {
        cleared = true
        areaName.removeAllObservers()
        report.removeAllObservers()
    }
}

/** One alert of the area's report. */
class WeatherAlertViewModel : WeatherAlertListViewModel() {
    override val title: CharSequence = Localization.translate("Weather alert")
    private var alertId: String? = null

    fun load(abstractId: String, alertId: String) {
        this.alertId = alertId
        load(abstractId)
    }

    fun findAlert(): Alert? = report().value?.alerts()?.find { it.id() == alertId }
}

/** What the alert screens show of one alert. */
class AlertItem(val alert: Alert) {
    fun headline() = alert.headline()

    fun keywords() = alert.keywords()

    /** Only an alert with more than its title and description gets a details screen. */
    fun hasDetails() = alert.headline() != null || alert.body() != null || !alert.keywords().isNullOrEmpty()
}
