/*
 * Dialog that lets the user pick a current weather type and a keep interval, then schedules a
 * background report for their location. createDialog marks items as day or night, restores a
 * stored, unexpired selection into selectedIndex, and builds the view tree through buildLayout.
 * buildLayout can run again on an orientation change and reapplies the selection and the interval.
 * A tap on an item either selects and persists it or, for the already selected item, clears it,
 * wipes the stored settings and cancels the scheduled worker. Send builds a request from the
 * selection, the interval and the location.
 */
package app.weather.report

import telemetry.Analytics

import dialog.BaseDialogFragment

import weather.WeatherItem
import weather.WeatherItemAdapter

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog as AppCompatAlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import icons.WeatherIcons

import rs.core.log

import location.LocationInfo
import location.LocationInfoFactory
import location.LocationManager

import astro.SolarCalculator

import i18n.Localization as Translator

import time.TimeUtil

import yo.app.R
import yo.host.worker.ReportWeatherWorker
import yo.host.worker.ReportWeatherRequest
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.UserWeatherOptions

import reportweather.ReportWeatherSettings
import reportweather.ReportWeatherStore

class ReportWeatherDialogFragment: BaseDialogFragment() {
    /**
     * Orientation at the last buildLayout; onConfigurationChanged compares against it to decide
     * whether to rebuild.
     */
    private var orientation = 0
    /**
     * Index into weatherItems, or -1 when nothing is selected; sendReport requires it to be 0 or
     * more.
     */
    private var selectedIndex = -1
    private var hasPendingSelection = false

    /**
     * Assigned in createDialog before buildLayout; every view lookup goes through it, so no helper
     * may run before then.
     */
    private lateinit var rootView: ViewGroup

    /**
     * Shared index into intervalMs and intervalLabels, which must stay the same length and order.
     */
    private var selectedIntervalIndex = 0
    private val intervalMs = arrayOf(
        900_000L, // 15 минут
        1_800_000L, // 30 минут
        3_600_000L // 1 час
    )
    private val intervalLabels = arrayOf(
        "15 ${Translator.translate("m")}",
        "30 ${Translator.translate("m")}",
        "1 ${Translator.translate("h")}"
    )

    var dismissListener: DialogInterface.OnDismissListener? = null

    private val solarCalculator = SolarCalculator()

    /**
     * Looked up on each call, so after buildLayout replaces the views it returns the new button.
     */
    private fun getSendButton() = rootView.findViewById<Button>(R.id.button)

    /**
     * List order sets the index stored in selectedIndex and the landscape column count (7);
     * persistence uses item ids.
     */
    private val weatherItems = listOf(
        WeatherItem("rain"),
        WeatherItem("overcast"),
        WeatherItem("partlyCloudy"),
        WeatherItem("clear"),
        WeatherItem("thunderstorm").apply { setIcon(WeatherIcons.thunderstorm) },
        WeatherItem("snow"),
        WeatherItem("snowAndRain")
    )

    private fun getLocationInfo() = LocationInfoFactory.get(getLocationManager().getSelectedLocationId())
    private fun getSelectedIntervalMs() = intervalMs[selectedIntervalIndex]

    var reportSent = false
    private fun getLocationManager() = YoModel.locationManager
    private val reportStore = ReportWeatherStore()
    fun isNightNow(): Boolean {
        val locationInfo = getLocationInfo()
        return isNightAt(TimeUtil.getNowGmt(), locationInfo)
    }

    /**
     * Night means the sun's elevation at that time and place is below 0, below the horizon. The
     * shared calculator holds the time, so setTime must come before the position query.
     */
    fun isNightAt(gmt: Long, locationInfo: LocationInfo): Boolean {
        solarCalculator.setTime(gmt)
        return solarCalculator.getSunPosition(locationInfo.getEarthPosition()).elevation < 0
    }

    private fun getRecyclerView() = rootView.findViewById<RecyclerView>(R.id.recycler_view)!!
    private fun getDescriptionView() = rootView.findViewById<TextView?>(R.id.weather_description)

    /**
     * Tapping the selected item again toggles it off. With selectedIndex 2, tapping item 2 clears
     * the selection and the stored settings; tapping item 0 selects and persists it.
     */
    private fun onWeatherItemClick(item: WeatherItem) {
        val position = weatherItems.indexOf(item)
        val selected = position != selectedIndex
        log("ReportWeatherDialogFragment", "onWeatherItemClick: $position, selected=$selected")
        if (selected){
            selectWeatherItem(item)
            persistSelection()
        } else {
            clearSelection()
            ReportWeatherSettings.store.clear()
            ReportWeatherWorker.cancel(requireContext())
        }

    }

    private fun clearSelection() {
        resetDescription()
        weatherItems.forEach { it.setSelected(false) }
        getRecyclerView().adapter?.notifyDataSetChanged()
        hasPendingSelection = false
        selectedIndex = -1

        // Sending stays impossible until another item is selected.
        getSendButton().isEnabled = false
    }

    private fun resetDescription() {
        getDescriptionView()?.text = Translator.translate("What is the weather outside?")
        getDescriptionView()?.setTypeface(null, Typeface.NORMAL);
        getDescriptionView()?.gravity = Gravity.START
    }

    private fun selectWeatherItem(item: WeatherItem) {
        getDescriptionView()?.text = item.getTitle()
        getDescriptionView()?.gravity = Gravity.CENTER_HORIZONTAL
        getDescriptionView()?.setTypeface(null, Typeface.BOLD);

        // Only the tapped item ends up selected, and that match is what enables the send button.
        val index = weatherItems.indexOf(item)
        hasPendingSelection = index != selectedIndex
        selectedIndex = index
        log("ReportWeatherDialogFragment", "selectWeatherItem: $index")
        for (weatherItem in weatherItems) {
            val selected = weatherItem === item
            weatherItem.setSelected(selected)
            if (selected){
                getSendButton().isEnabled = true
            }
        }
        getRecyclerView().adapter?.notifyDataSetChanged()
    }

    /**
     * Counts the report and hands it to the worker; the dialog itself sends nothing over the
     * network.
     */
    private fun sendReport() {
        Analytics.logEvent("ugc_weather_send", null)
        val index = selectedIndex
        // The send button is enabled only after a selection, so this should hold whenever send is
        // tapped.
        if (index < 0) throw IllegalStateException("Selection must me positive or 0")
        log("ReportWeatherDialogFragment", "onSend: $index")

        val activity = requireActivity()
        val request = ReportWeatherRequest()
        request.setWeatherId(weatherItems[index].getId())
        request.setKeepMs(getSelectedIntervalMs())
        UserWeatherOptions.reportCount = UserWeatherOptions.reportCount + 1
        request.setGmt(TimeUtil.getNowGmt())

        // With geolocation on, the device position is used and no location id is sent; otherwise
        // the selected location supplies coordinates, the id is sent and accuracy is NaN.
        if (getLocationManager().isGeoLocationEnabled()) {
            val position = getLocationManager().getGeoLocation()
            request.setLatitude(position.getLatitude())
            request.setLongitude(position.getLongitude())
            request.setAltitude(position.getAltitude())
            request.setAccuracy(position.getAccuracy())
            request.setLocationId(null)
        } else {
            val locationId = getLocationManager().getSelectedLocationId()
            val locationInfo = LocationInfoFactory.get(locationId)
            request.setLatitude(locationInfo.getEarthPosition().getLatitude())
            request.setLongitude(locationInfo.getEarthPosition().getLongitude())
            request.setAltitude(locationInfo.getGeoInfo().getAltitude())
            request.setAccuracy(Float.NaN)
            request.setLocationId(locationId)
        }
        val gmt = TimeUtil.formatGmt(request.getGmt())
        log(
            "ReportWeatherDialogFragment",
            "\ngmt=$gmt" +
                    "\nlat=${LocationManager.formatValue(request.getLatitude())}" +
                    "\nlon=${LocationManager.formatValue(request.getLongitude())}" +
                    "\naltitude=${LocationManager.formatValue(request.getAltitude())}" +
                    "\naccuracy=${request.getAccuracy()}" +
                    "\nlocationId=${request.getLocationId()}"
        )
        ReportWeatherWorker.schedule(activity, request)
        reportSent = true
    }

    private fun showIntervalDialog() {
        val builder = AlertDialog.Builder(activity)
        // Choosing an interval writes it to UserWeatherOptions, which buildLayout reads back to
        // restore the choice.
        builder.setSingleChoiceItems(intervalLabels, selectedIntervalIndex) { dialog, which ->
            selectedIntervalIndex = which
            UserWeatherOptions.keepWeatherMs = intervalMs[which]
            updateKeepWeatherSection()
            dialog.dismiss()
        }
        builder.create().show()
    }

    private fun updateKeepWeatherSection() {
        rootView.findViewById<View>(R.id.keep_weather_section).setOnClickListener { showIntervalDialog() }
        rootView.findViewById<TextView>(R.id.keep_weather_label).text = Translator.translate("Keep the weather for")
        rootView.findViewById<TextView>(R.id.keep_weather_interval).text =
            intervalLabels[selectedIntervalIndex]
    }

    /**
     * Rebuilds the whole view tree inside rootView, so view state is reapplied from fields: the
     * send button starts disabled and is re-enabled only by restoring the selection.
     */
    private fun buildLayout(){
        val activity = requireActivity()
        orientation = activity.resources.configuration.orientation
        rootView.removeAllViews()
        val inflater = LayoutInflater.from(activity)
        val view = inflater.inflate(R.layout.report_weather_dialog, null, false)
        rootView.addView(view)
        getSendButton().isEnabled = false
        getSendButton().text = Translator.translate("Send")
        getSendButton().setOnClickListener {
            sendReport()
            dialog?.dismiss()
        }

        rootView.findViewById<TextView>(R.id.title).text = Translator.translate("Help YoWindow.")

        resetDescription()
        // Portrait uses a 4-column grid; landscape puts all 7 items in one row.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            getRecyclerView().layoutManager = StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL)
        } else {
            getRecyclerView().layoutManager = StaggeredGridLayoutManager(weatherItems.size, StaggeredGridLayoutManager.VERTICAL)
        }

        getRecyclerView().adapter = WeatherItemAdapter(weatherItems).apply { setOnItemClickListener(::onWeatherItemClick) }

        if (selectedIndex != -1) {
            selectWeatherItem(weatherItems[selectedIndex])
        }

        // A stored keep time not in intervalMs falls back to index 0, the 15-minute option.
        val intervalIndex = intervalMs.indexOf(UserWeatherOptions.keepWeatherMs)
        selectedIntervalIndex = if (intervalIndex != -1) intervalIndex else 0
        updateKeepWeatherSection()
    }

    /**
     * Saves the current interval and the chosen weather id together; does nothing when no item is
     * selected.
     */
    private fun persistSelection() {
        val index = selectedIndex
        if (index == -1) return
        val store = ReportWeatherSettings.store
        val item = weatherItems[index]
        store.setDurationMs(getSelectedIntervalMs())
        store.setWeather(item.getId())
        store.save()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        log("ReportWeatherDialogFragment", "onConfigurationChanged")
        if (orientation != newConfig.orientation) {
            buildLayout()
        }
        super.onConfigurationChanged(newConfig)
    }

    override fun onDestroy() {
        log("ReportWeatherDialogFragment", "onDestroy:")
        Handler(Looper.getMainLooper()).post { }
        super.onDestroy()
    }

    override fun onDestroyView() {
        log("ReportWeatherDialogFragment", "onDestroyView:")
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The external listener is called after the fragment's own dismiss handling.
        dismissListener?.onDismiss(dialog)
        log("ReportWeatherDialogFragment", "onDismiss")
    }

    override fun createDialog(savedInstanceState: Bundle?): Dialog {
        Analytics.logEvent( "ugc_weather_dialog_open", null)
        // The day or night flag is computed once here, from the current time at the selected
        // location.
        weatherItems.forEach { it.setNight(isNightNow()) }

        val store = ReportWeatherSettings.store
        // A selection is restored only while the store has not expired and its id matches one of
        // the items; otherwise selectedIndex stays -1.
        if (!store.isExpired()) {
            val weatherId = store.weatherId
            if (weatherId != null){
                val selected = weatherItems.find { it.getId() == weatherId }
                if (selected != null){
                    selectedIndex = weatherItems.indexOf(selected)
                }

            }
        }

        reportStore.copyFrom(store)

        val context = requireActivity()
        val builder = AppCompatAlertDialog.Builder(context)
        rootView = FrameLayout(context)
        buildLayout()

        builder.setView(rootView)
        builder.setCancelable(true) // if dialog is outside drop it

        val dialog = builder.create()
        // Clearing this flag leaves the content behind the dialog undimmed.
        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        return dialog
    }

}
