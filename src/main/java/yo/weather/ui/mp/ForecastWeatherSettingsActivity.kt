/*
 * Shows a settings screen of forecast items as a vertical list and passes its events to
 * ForecastSettingsViewModel. doCreate connects the view model's callbacks and title observer
 * before calling init with the intent extras, and only then gives viewModel.items to the adapter,
 * so the list is read after init. Item clicks, toolbar navigation and back presses go to the view
 * model. When it reports a ConfirmationState, a Yes/No dialog calls confirm or decline, and
 * onFinish closes the activity.
 */
package yo.weather.ui.mp

import base.BaseActivity
import confirm.ConfirmationState
import args.ArgsHolder
import util.BundleReader
import insets.InsetsHelper
import screen.ForecastAdapter
import screen.R
import viewmodel.ForecastSettingsViewModel
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import i18n.Localization
import yo.lib.mp.model.YoModel

class ForecastWeatherSettingsActivity : BaseActivity(YoModel.buildAsyncAccess()) {
    private lateinit var viewModel: ForecastSettingsViewModel
    private lateinit var recyclerView: RecyclerView

    /**
     * Kept in a field so that doDestroy can pass removeObserver the same instance that
     * observeForever received; a new lambda there would not match.
     */
    private val titleObserver: (String) -> Unit = { updateTitle(it) }

    override fun doCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_forecast_weather_settings)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        setSupportActionBar(toolbar)

        toolbar.setNavigationOnClickListener(::onNavigationClick)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        viewModel = ViewModelProvider(this)
            .get(ForecastSettingsViewModel::class.java)

        // Set before init, so a state change or finish request raised during init still reaches
        // this activity.
        viewModel.onStateChanged = this::onStateChanged
        viewModel.onFinish = this::finishActivity
        viewModel.titleData.observeForever(titleObserver)

        // Extras are turned into a map for ArgsHolder; with no extras, init receives null.
        viewModel.init(intent.extras?.let {
            ArgsHolder(BundleReader.toMap(it))
        })

        recyclerView = findViewById(R.id.recycler_view)

        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        val adapter: ForecastAdapter = ForecastAdapter()

        recyclerView.adapter = adapter

        adapter.setItems(viewModel.items)

        adapter.onItemClick = this::onItemClick

        InsetsHelper.applyInsets(findViewById(android.R.id.content))
    }

    override fun doDestroy() {
        viewModel.titleData.removeObserver(titleObserver)
    }

    override fun onBackPressed() {
        // The view model may consume the press by returning true; otherwise the default back
        // handling runs.
        if (viewModel.handleBackPressed()) {
            return
        }

        super.onBackPressed()
    }

    private fun onNavigationClick(view: View) {
        onBackPressed()
    }

    private fun onStateChanged(state: ConfirmationState) {
        showConfirmationDialog(state)
    }

    private fun finishActivity() {
        finish()
    }

    /**
     * position is the adapter position. It indexes viewModel.items directly, which is the same list given
     * to the adapter.
     */
    private fun onItemClick(position: Int) {
        // This is safe to index only because the adapter shows this same list, so positions line
        // up one to one.
        val item = viewModel.items[position]

        viewModel.selectItem(item)
    }

    private fun updateTitle(s: String) {
        setTitle(s)
    }

    private fun showConfirmationDialog(state: ConfirmationState) {
        val builder = AlertDialog.Builder(this)
        
        builder.setMessage(state.message)
        
        // Button labels go through Localization; the chosen button is the only way this dialog
        // reports back to the view model.
        builder.setPositiveButton(Localization.translate("Yes"), ::onConfirm)
        builder.setNegativeButton(Localization.translate("No"), ::onDecline)
        
        builder.create().show()
    }

    private fun onConfirm(di: DialogInterface, i: Int) {
        viewModel.confirm()
    }

    private fun onDecline(di: DialogInterface, i: Int) {
        viewModel.decline()
    }
}
