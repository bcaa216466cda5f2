/*
 * Shows a settings list of weather providers and stations whose content and behaviour come from
 * CurrentWeatherSettingsViewModel. doCreate connects the view model's requests (dialogs,
 * confirmations, links, the map screen, scrolling, upgrade, messages, finishing) to UI actions,
 * and connects the adapter's clicks back to the view model. rebuildList refills the adapter from
 * view model state in a fixed order: provider header, providers, then a loading, error or station
 * section. The click handlers turn adapter positions into indexes of the view model's lists by
 * counting from the header positions, so they depend on that order. Map results come back through
 * onActivityResult.
 */
package yo.weather.ui.mp

import base.BaseActivity
import util.BundleConverter
import util.BundleReader
import screen.DialogRequest
import screen.LoadState
import screen.ScreenRequest
import screen.ScreenResult
import ui.ProviderItemAdapter
import ui.Ids
import ui.Layouts
import ui.SettingsDialogs
import settings.CurrentWeatherSettingsViewModel
import settings.ErrorItem
import settings.HeaderItem
import settings.Item
import settings.ItemType
import settings.StationItem
import threading.ThreadUtil
import core.Params
import log.ErrorReporter
import insets.InsetsHelper
import web.Browser
import intents.ResultExtras
import i18n.Localization as Translations
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import yo.lib.mp.model.YoModel
import yo.weather.ui.mp.map.StationsMapActivity

class CurrentWeatherSettingsActivity: BaseActivity(YoModel.buildAsyncAccess()) {
    /**
     * Kept as a field so doDestroy can remove the same lambda instance it added to the title
     * signal.
     */
    private val observer = { it: Any ->
        applyTitle(it as String)
    }
    private lateinit var viewModel: CurrentWeatherSettingsViewModel
    /**
     * A license snapshot that onStart compares against the current license, redrawing the rows
     * only when it differs.
     */
    private var unlimitedLicense = false

    override fun doCreate(savedInstanceState: Bundle?) {
        setContentView(Layouts.currentWeatherSettings)

        val toolbar = findViewById<Toolbar>(Ids.toolbar)
        setSupportActionBar(toolbar)

        toolbar.setNavigationOnClickListener { navigateBack() }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        unlimitedLicense = YoModel.licenseManager.isUnlimited
        viewModel = ViewModelProvider(this).get(CurrentWeatherSettingsViewModel::class.java)
        viewModel.titleSignal().add(observer)
        viewModel.setOnItemChange { onItemChange(it) }
        val stateHandler = { it: Any ->
            handleState(it as DialogRequest) }
        val handleConfirm = { it: Any ->
            onConfirmRequest(it as String) }
        val openLink = { it: Any ->
            onOpenLink(it as String) }
        viewModel.apply {
            setOnDialogRequest(stateHandler)
            setOnConfirmRequest(handleConfirm)
            setOnOpenUrl(openLink)
            setOnScreenRequest { onMapRequest(it) }
            setOnScrollRequest { onScrollRequest(it) }
            setOnUpgradeRequest { onUpgradeRequest() }
            setOnMessageRequest { onActionRequest(it) }
            this.setOnFinish { closeScreen() }
        }
        val recyclerView = getRecyclerView()
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        val providerAdapter = ProviderItemAdapter()
        providerAdapter.onItemClick = {
            onStationPositionClick(providerAdapter, it)
        }
        providerAdapter.apply {
            setOnStationClick { selectStationAt(providerAdapter, it) }
            setOnItemAction {
                onItemAction(it)
            }
            setOnRetry { onRetry() }
            setOnScrollEnd { onScrollEnd(it) }
            setOnHeaderClick { onHeaderClick(it) }
        }
        getRecyclerView().adapter = providerAdapter
        // Passes null when the intent has no extras; otherwise the extras become a map wrapped in
        // Params.
        viewModel.start(intent.extras?.let { Params(BundleReader.toMap(it)) })
        // The listener is attached after start, so the explicit rebuildList call below is what
        // shows the state start produced.
        viewModel.setOnListChange {
            rebuildList() }
        rebuildList()
        InsetsHelper.applyInsets(findViewById(android.R.id.content))
    }

    override fun doDestroy() {
        // Removes the same observer instance that doCreate added, so the signal drops its
        // reference to this activity.
        viewModel.titleSignal().remove(observer)

        val adapter = getProviderAdapter()
        adapter.items.clear()

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results other than RESULT_OK return early, so neither the view model nor super sees
        // them.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        val result = ScreenResult(requestCode, resultCode)
        // Copies the returned extras into the result before the view model reads it.
        ResultExtras.read(result, data)
        viewModel.onActivityResult(result)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        val intercept = viewModel.handleBack()
        // When handleBack returns true, the view model has consumed the press and the activity
        // stays open.
        if (intercept) {
            return
        }
        super.onBackPressed()
    }

    override fun onStart() {
        super.onStart()
        // Nothing is checked until isReady reports true.
        if (!isReady()) return

        if (unlimitedLicense != YoModel.licenseManager.isUnlimited) {
            unlimitedLicense = YoModel.licenseManager.isUnlimited
            getProviderAdapter().notifyDataSetChanged()
        }
    }

    private fun navigateBack() {
        onBackPressed()
    }

    private fun onItemChange(it: Item) {
        val providerAdapter = getProviderAdapter()
        providerAdapter.updateItem(it)
    }

    private fun closeScreen() {
        finish()
    }

    private fun onStationPositionClick(adapter: ProviderItemAdapter, position: Int) {
        // The header must be present or checkNotNull throws. For example, if the provider header
        // is at 0 with three providers at 1..3, position 2 gives providerPosition 1.
        val selectionItem = checkNotNull(viewModel.providerHeader())
        val selectionHeaderPosition = adapter.indexOf(selectionItem)
        val providerPosition = position - (selectionHeaderPosition + 1)
        if (providerPosition < viewModel.providerItems().size) {
            val item = viewModel.providerItems()[providerPosition]
            viewModel.selectProvider(item)
            return
        }
        // Positions past the providers are counted from the station header. With the header at 4,
        // position 5 is station 0. Positions beyond the stations, such as the footer or error row,
        // are ignored.
        val stationHeaderPosition = adapter.indexOf(checkNotNull(viewModel.stationHeader()))
        val stationPosition = position - (stationHeaderPosition + 1)
        if (stationPosition >= viewModel.stationItems().size) {
            return
        }
        val item = viewModel.stationItems()[stationPosition]
        viewModel.selectStation(item)
    }

    private fun selectStationAt(adapter: ProviderItemAdapter, index: Int) {
        val stationHeaderPosition = adapter.indexOf(checkNotNull(viewModel.stationHeader()))
        // The station header is absent when rebuildList found no stations, so indexOf returns -1.
        // That case is reported and the click is dropped.
        if (stationHeaderPosition == -1) {
            ErrorReporter.report(IllegalStateException("onItemClick(), stationHeaderPosition is -1"))
            return
        }
        val stationPosition = index - (stationHeaderPosition + 1)
        // Valid indexes lie between 0 and size - 1. For example, with the header at 4 and three
        // stations, index 8 gives stationPosition 3. The sizes are recorded for the error report,
        // and then the method throws.
        if (stationPosition < 0 || stationPosition > viewModel.stationItems().size - 1) {
            if (stationPosition < 0) {
                throw IllegalStateException("Unexpected stationPosition = $stationPosition")
            }
            ErrorReporter.putValue("stationItems.size", viewModel.stationItems().size)
            ErrorReporter.putValue("stationHeaderPosition", stationHeaderPosition)
            ErrorReporter.putValue("globalPosition", index)
            throw IllegalStateException("position > stationItems.size - 1")
        }
        val item = viewModel.stationItems()[stationPosition]
        viewModel.onStationClick(item)
    }

    private fun onItemAction(it: Item) {
        // Only StationItem actions reach the view model. Actions on other item types do nothing.
        when (it) {
            is StationItem -> viewModel.onStationAction(it)
        }
    }

    private fun onRetry() {
        viewModel.retry()
    }

    private fun onScrollEnd(positionAtEndEdge: Int) {
        viewModel.onScrollEnd()
    }

    private fun onHeaderClick(it: HeaderItem) {
        viewModel.onHeaderClick()
    }

    private fun rebuildList() {
        // Mutates the adapter's backing list, so it must run on the main thread.
        ThreadUtil.assertMainThread()
        val providerAdapter = getProviderAdapter()
        val loadState = viewModel.loadState()
        val items = providerAdapter.items
        // The whole list is rebuilt on each call and then refreshed with notifyDataSetChanged,
        // rather than updated item by item.
        items.clear()
        items.add(viewModel.providerHeader())
        items.addAll(viewModel.providerItems())
        val stationItems = viewModel.stationItems()
        // While loading, only a loading row follows the providers, with no station header and no
        // footer.
        if (loadState == LoadState.PROGRESS) {
            items.add(Item(ItemType.TYPE_LOADING))
        } else if (loadState == LoadState.ERROR) {
            // The stations keep their header, which the click handlers count from.
            if (stationItems.isNotEmpty()) items.add(viewModel.stationHeader())
            // In the error state, any stations and the footer come first, and the retry/error row
            // is always last.
            items.addAll(stationItems)
            items.add(viewModel.footerItem())
            val message = Translations.translate("Retry")
            val details = Translations.translate("Error")
            val errorItem = ErrorItem(message, details)
            items.add(errorItem)
        } else {
            // With no stations, the header is left out and only the footer follows the providers.
            if (viewModel.stationItems().isEmpty()) {
            items.add(viewModel.footerItem())
            } else {
            items.add(viewModel.stationHeader())
            items.addAll(stationItems)
            items.add(viewModel.footerItem())
            }
        }
        getProviderAdapter().notifyDataSetChanged()
    }


    private fun handleState(request: DialogRequest) {
        handleDialogState(request)
    }

    private fun invokeAction(request: DialogRequest) {
        // Only the positive callback runs. If it is null, nothing happens.
        request.onPositive?.invoke()
    }

    private fun onActionRequest(it: DialogRequest) {
        // The callback given to the message dialog runs the request's onPositive.
        SettingsDialogs.showMessage(this, it.message) { invokeAction(it) }
    }

    private fun onUpgradeRequest() {
        SettingsDialogs.openUpgrade(this)
    }

    private fun onConfirmRequest(message: String) {
        showConfirmDialog(message)
    }

    private fun onOpenLink(it: String) {
        val uri = Uri.parse(it)
        Browser.open(this, uri)
    }

    private fun onMapRequest(it: ScreenRequest) {
        startStationsMap(it)
    }

    private fun onScrollRequest(it: Item) {
        scrollToItem(it)
    }

    private fun getProviderAdapter(): ProviderItemAdapter {
        // The cast holds because doCreate installs a ProviderItemAdapter before any caller uses
        // this.
        return getRecyclerView().adapter as ProviderItemAdapter
    }

    private fun getRecyclerView(): RecyclerView {
        return findViewById(Ids.recyclerView)
    }

    private fun startStationsMap(it: ScreenRequest) {
        // Only map requests open a screen. Any other request code is ignored.
        if (it.requestCode != CurrentWeatherSettingsViewModel.REQUEST_MAP) return

        val intent = Intent(this, StationsMapActivity::class.java)
        val bundle = it.params?.toMap()?.let { BundleConverter.toBundle(it) }
        // The map is launched only when the request's params convert to a bundle. Otherwise
        // nothing starts.
        if (bundle != null) {
            intent.putExtras(bundle)
            // Reusing the request code lets onActivityResult build a ScreenResult carrying the
            // same code for the view model.
            startActivityForResult(intent, it.requestCode)
        }
    }

    private fun applyTitle(it: String) {
        setTitle(it)
    }

    private fun scrollToItem(it: Item) {
        val position = getProviderAdapter().indexOf(it)
        // Items not currently in the adapter produce no scroll.
        if (position < 0) {
            return
        }
        val recyclerView = getRecyclerView()
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        // An offset of 0 aligns the item with the top of the list.
        layoutManager.scrollToPositionWithOffset(position, 0)
    }

    private fun handleDialogState(request: DialogRequest) {
        // Each button forwards to its optional callback on the request. A null callback does
        // nothing.
        SettingsDialogs.showChoice(this, request.message, { request.onPositive?.invoke() }, { request.onNegative?.invoke() }, { request.onNeutral?.invoke() })
    }

    private fun showConfirmDialog(message: String) {
        val builder = AlertDialog.Builder(this)

        builder.setMessage(message)
        // Both answers are forwarded to the view model, which decides what the confirmation
        // changes.
        builder.setPositiveButton(Translations.translate("Yes")) { _, _ -> onConfirmYes()
        }
        builder.setNegativeButton(Translations.translate("No")) { _, _ -> onConfirmNo()
        }

        val dialog = builder.create()
        dialog.show()
    }

    private fun onConfirmYes() {
        viewModel.onConfirmYes()
    }

    private fun onConfirmNo() {
        viewModel.onConfirmNo()
    }

}
