/*
 * Shows one weather alert, chosen by the abstractId and alertId intent extras, together with its
 * area name and load status. doCreate subscribes to the area name and the report before calling
 * load, so results from loading reach handleAlertReport. That method shows the status, then fills
 * the card, headline and sorted keywords from viewModel.findAlert(). The destroyed flag set in
 * doDestroy makes any later report callback do nothing. The area name is drawn once at creation
 * and again on each change.
 */
package yo.weather.ui.mp

import alert.AlertReport
import base.BaseActivity
import util.ViewUtils
import insets.InsetsHelper
import screen.AlertCardBinder
import screen.AlertUiHelper
import screen.R
import viewmodel.AlertItem
import viewmodel.WeatherAlertViewModel
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.lifecycle.ViewModelProvider
import yo.lib.mp.model.YoModel

class WeatherAlertActivity : BaseActivity(YoModel.buildAsyncAccess()) {
    companion object {
        private const val ABSTRACT_ID_INTENT_KEY = "abstractId"
        private const val ALERT_ID_INTENT_KEY = "alertId"
    }

    private var destroyed = false

    private lateinit var viewModel: WeatherAlertViewModel

    override fun doCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_weather_alert)

        // The casts throw at once if either extra is absent, so callers must send both ids.
        val abstractId = intent.getStringExtra(ABSTRACT_ID_INTENT_KEY) as String
        val alertId = intent.getStringExtra(ALERT_ID_INTENT_KEY) as String

        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        setSupportActionBar(toolbar)

        toolbar.setNavigationOnClickListener(::onNavigationClick)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        viewModel = ViewModelProvider(this)
            .get(WeatherAlertViewModel::class.java)

        setTitle(viewModel.title)

        // Drawn from the current value before subscribing, so the view is right even if no change
        // ever follows.
        refreshAreaName()

        viewModel.areaName().observeForever(::onAreaNameChange)

        viewModel.report().observe {
            handleAlertReport(it)
        }

        viewModel.load(abstractId, alertId)

        InsetsHelper.applyInsets(findViewById(android.R.id.content))
    }

    override fun doDestroy() {
        destroyed = true

        viewModel.areaName().removeObserver(::onAreaNameChange)
    }

    private fun onAreaNameChange(s: String) {
        refreshAreaName()
    }

    private fun onNavigationClick(view: View) {
        onBackPressed()
    }

    private fun handleAlertReport(report: AlertReport?) {
        // A report arriving after doDestroy is dropped, so views of a finished activity are left
        // alone.
        if (destroyed) {
            return
        }

        // Status is shown even for a null report; the card is filled only when findAlert returns
        // an alert.
        AlertUiHelper.showStatus(this, report?.status())

        val alert = viewModel.findAlert() ?: return

        val alertItem = AlertItem(alert)

        val card = findViewById<CardView>(R.id.alert_card)

        bindAlertCard(alertItem, card)

        val headlineView = findViewById<TextView>(R.id.headline)

        headlineView.visibility = if (alertItem.headline() != null) View.VISIBLE else View.GONE
        // With no headline, the view is hidden and its text set empty.
        headlineView.text = alertItem.headline() ?: ""

        // Keywords are sorted and joined with commas, e.g. [wind, flood] is shown as "flood,
        // wind"; a null list hides the view.
        val keywordsList = alertItem.keywords()?.sorted()
        val keywordsView = findViewById<TextView>(R.id.keywords)

        ViewUtils.setVisible(keywordsView, keywordsList != null)
        keywordsList?.let { keywordsView.text = keywordsList.joinToString(", ")  }
    }

    private fun bindAlertCard(alertItem: AlertItem, view: View) {
        // Only reached after handleAlertReport has found an alert, so the check holds on that
        // path.
        val alert = checkNotNull(viewModel.findAlert())

        val titleView = view.findViewById<TextView>(R.id.alert_title)

        titleView.visibility = if (alert.title() != null) View.VISIBLE else View.GONE
        titleView.text = alert.title() ?: ""

        AlertCardBinder.bind(view, alertItem)

        // The description is only shown when the alert has no body
        if (alert.body() == null) {
            // The description view keeps whatever state the layout gives it when a body exists.
            val descView = view.findViewById<TextView>(R.id.description)

            descView.visibility = if (alert.description() != null) View.VISIBLE else View.GONE
            alert.description()?.let { descView.text = it }
        }
    }

    private fun getAreaNameView(): TextView {
        return findViewById(R.id.area_name)
    }

    private fun refreshAreaName() {
        val areaName = viewModel.areaName().value

        // A null name hides the view and leaves its previous text in place.
        ViewUtils.setVisible(getAreaNameView(), areaName != null)
        areaName?.let { getAreaNameView().text = areaName }
    }
}
