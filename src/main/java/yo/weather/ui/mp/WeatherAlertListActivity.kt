/*
 * Lists the weather alerts for the area named by the abstractId intent extra. doCreate shows the
 * area name, then subscribes to name changes and to the report, then calls load. Each report that
 * arrives before doDestroy replaces the RecyclerView adapter with a new AlertAdapter built over
 * that report. Rows are inflated from weather_alert_item and bound through AlertCardBinder. A row
 * whose alert has details shows an arrow and, when tapped, opens WeatherAlertActivity with the
 * same abstractId and that alert's id. SpacingItemDecoration adds a bottom gap under every row
 * except the last.
 */
package yo.weather.ui.mp

import alert.Alert
import alert.AlertReport
import base.BaseActivity
import util.ViewUtils
import insets.InsetsHelper
import screen.AlertCardBinder
import screen.AlertUiHelper
import screen.R
import viewmodel.AlertItem
import viewmodel.WeatherAlertListViewModel
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dimens.DimensUtils
import yo.lib.mp.model.YoModel

class WeatherAlertListActivity : BaseActivity(YoModel.buildAsyncAccess()) {
    companion object {
        private const val ABSTRACT_ID_INTENT_KEY = "abstractId"
    }

    private var destroyed = false

    private lateinit var viewModel: WeatherAlertListViewModel

    override fun doCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_weather_alert_list)

        // The cast throws at once if the extra is absent.
        val abstractId = intent.getStringExtra(ABSTRACT_ID_INTENT_KEY) as String

        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        setSupportActionBar(toolbar)

        toolbar.setNavigationOnClickListener(::onNavigationClick)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        viewModel = ViewModelProvider(this)
            .get(WeatherAlertListViewModel::class.java)

        setTitle(viewModel.title)

        val areaNameView = getAreaNameView()

        // Visibility follows the value present at creation; later changes go through
        // onAreaNameChange, which sets only the text.
        ViewUtils.setVisible(areaNameView, viewModel.areaName().value != null)
        getAreaNameView().text = viewModel.areaName().value

        viewModel.areaName().observeForever(::onAreaNameChange)

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)

        recyclerView.layoutManager = LinearLayoutManager(this)
        // The pixel value from DimensUtils becomes the bottom offset of each row except the last.
        recyclerView.addItemDecoration(SpacingItemDecoration(DimensUtils.toPixels(0)))

        viewModel.report().observe {
            handleReports(recyclerView, abstractId, it)
        }

        viewModel.load(abstractId)

        InsetsHelper.applyInsets(findViewById(android.R.id.content))
    }

    override fun doDestroy() {
        destroyed = true

        viewModel.areaName().removeObserver(::onAreaNameChange)
    }

    private fun onAreaNameChange(s: String) {
        getAreaNameView().text = s
    }

    private fun onNavigationClick(view: View) {
        onBackPressed()
    }

    private fun handleReports(
        view: RecyclerView,
        abstractId: String,
        report: AlertReport?
    ) {
        // Reports that arrive after doDestroy are ignored, so no adapter is attached to a finished
        // screen.
        if (destroyed) {
            return
        }

        AlertUiHelper.showStatus(this, report?.status())

        // A null report leaves the current adapter in place; only the status above is updated.
        if (report == null) {
            return
        }

        // A new adapter for each report rebinds every row against that report instead of changing
        // data in place.
        view.adapter = AlertAdapter(report, abstractId)
    }

    class AlertViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Holds a fixed report and the area id; it never changes its data, because the activity
     * replaces the whole adapter instead.
     */
    class AlertAdapter(
        private val alertReport: AlertReport,
        private val abstractId: String
    ) : RecyclerView.Adapter<AlertViewHolder>() {
        override fun getItemCount(): Int {
            return alertReport.alerts().size
        }

        fun bindAlert(holder: AlertViewHolder, position: Int) {
            with(holder.itemView) {
                val alert = alertReport.items()[position]
                val alertItem = AlertItem(alert)

                val detailsArrowView = findViewById<ImageView>(R.id.details_arrow)

                // Only alerts with details show the arrow and get a click listener that opens the
                // detail screen; a recycled row loses the one it had.
                ViewUtils.setVisible(detailsArrowView, alertItem.hasDetails())
                if (alertItem.hasDetails()) {
                    holder.itemView.setOnClickListener { onItemClicked(this@AlertAdapter, alert, holder, it) }
                } else holder.itemView.setOnClickListener(null)

                AlertCardBinder.bind(this, alertItem)

                // Unlike the detail screen, the list shows the description whenever one is
                // present, whether or not the alert has a body.
                val descView = findViewById<TextView>(R.id.description)

                descView.visibility = if (alert.description() != null) View.VISIBLE else View.GONE
                alert.description()?.let { descView.text = it }
            }
        }

        private fun onItemClicked(
            adapter: AlertAdapter,
            alert: Alert,
            holder: AlertViewHolder,
            view: View
        ) {
            // The extra keys match the ones WeatherAlertActivity reads, and it casts both to
            // String, so both must be set here.
            val intent = Intent(view.context, WeatherAlertActivity::class.java)

            intent.putExtra("abstractId", adapter.abstractId)
            intent.putExtra("alertId", alert.id())

            holder.itemView.context.startActivity(intent)
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): AlertViewHolder {
            val view = LayoutInflater
                .from(viewGroup.context)
                .inflate(R.layout.weather_alert_item, viewGroup, false)

            return AlertViewHolder(view)
        }

        override fun onBindViewHolder(holder: AlertViewHolder, position: Int) {
            bindAlert(holder, position)
        }
    }

    class SpacingItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // Without an adapter there is no item count, so no offset is set.
            val adapter = parent.adapter ?: return

            // Example: with 3 items, positions 0 and 1 get a bottom gap of spacing pixels and
            // position 2 gets none.
            val itemPosition = parent.getChildAdapterPosition(view)

            // No spacing after the last item
            if (itemPosition == adapter.itemCount - 1) {
                return
            }

            // Only the bottom edge is set, so the gap sits between a row and the one below it.
            outRect.top = 0
            outRect.bottom = spacing
        }
    }

    private fun getAreaNameView(): TextView {
        return findViewById(R.id.area_name)
    }
}
