/*
 * Builds the app's shared model on first access and coordinates its start-up and initial loading.
 * The init block creates each manager, repository and billing, radar and advertising object, then
 * attaches the option groups under the options root. LoadTask gathers the location, landscape,
 * locale, options and, when enabled, remote-config loads as child tasks; its doFinish runs the
 * post-load hooks, and doAfterFinish then clears loadTask. start() initializes Core and starts the
 * license, billing, remote-config and landscape services. Location, options and settings are not
 * held here but read from Core on each access.
 */
package yo.lib.mp.model

import platform.AppSettings
import platform.NetworkSettings

import rs.core.p
import rs.core.task.AsyncTaskAccess
import rs.core.task.FunctionTask
import rs.core.task.Task
import rs.core.task.TaskEvent

import app.Core

import location.LocationInfo
import location.LocationInfoFactory
import location.LocationManager

import locale.LocaleHolder

import yo.core.options.OptionsStore
import yo.lib.mp.model.appdata.AppdataRepository
import yo.lib.mp.model.billing.BillingController
import yo.lib.mp.model.billing.BillingModel
import yo.lib.mp.model.billing.BillingServiceFactory
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository
import yo.lib.mp.model.options.BillingOptions
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.EggHuntOptions
import yo.lib.mp.model.options.GameOptions
import yo.lib.mp.model.options.LicenseOptions
import yo.lib.mp.model.options.SoundOptions
import yo.lib.mp.model.options.UiOptions
import yo.lib.mp.model.options.UserWeatherOptions
import yo.lib.mp.model.radar.YoRadar

import weather.DebugWeatherSettings

object YoModel {
    const val CURRENT_WEATHER_PRELOAD_TIMEOUT = 2000L

    /**
     * Assigned from outside this object; start() and LoadTask.doFinish check isInitialized first,
     * so a model without remote config can leave it unset.
     */
    lateinit var remoteConfig: YoRemoteConfig

    /**
     * Cleared in LoadTask.doAfterFinish, so code must not rely on it staying set once loading has
     * completed.
     */
    var loadTask: LoadTask?
    val landscapeManager: LandscapeManager
    val licenseManager: LicenseManager
    val showcaseRepo: LandscapeShowcaseRepository
    val appdataRepo: AppdataRepository
    val saveWatcher: YoModelSaveWatcher
    @JvmField
    val billingModel: BillingModel
    var billingController: BillingController

    /**
     * start() starts billingController only when this is non-null, in addition to the Core billing
     * flags.
     */
    var billingServiceFactory: BillingServiceFactory? = null
    val radar: YoRadar
    @JvmField
    val ad: YoAdvertising

    /**
     * Set to `true` on models that have [remoteConfig]
     */
    var haveRemoteConfig = false

    /**
     * Delegates to Core, so each read returns whatever Core holds at that moment.
     */
    val locationManager: LocationManager
        get() = Core.locationManager
    val options: OptionsStore
        get() {
            return Core.options
        }


    @JvmField
    var debugWeather = DebugWeatherSettings()
    @JvmField
    var debugSeasonId: String? = null

    /**
     * Runs once, on the first access to YoModel, so every component exists before start() or the
     * LoadTask can use it.
     */
    init {
        loadTask = LoadTask()

        landscapeManager = LandscapeManager()

        licenseManager = LicenseManager()

        showcaseRepo = LandscapeShowcaseRepository()

        appdataRepo = AppdataRepository()

        saveWatcher = YoModelSaveWatcher()

        billingModel = BillingModel()

        billingController = BillingController()

        radar = YoRadar()

        ad = YoAdvertising()

        // Each option group object becomes a child of the options root.
        var root = OptionsStore.instance.root()
        root.addChild(UserWeatherOptions)
        root.addChild(LicenseOptions)
        root.addChild(UiOptions)
        root.addChild(SoundOptions)
        root.addChild(GameOptions)
        root.addChild(EggHuntOptions)
        root.addChild(BillingOptions)
        root.addChild(DebugOptions)
    }


    /**
     * Wraps loadTask in a fresh parent task for asynchronous waiting; once loading has finished
     * loadTask is null, so the wrapper receives nothing from it.
     */
    @JvmStatic
    fun buildAsyncAccess(): AsyncTaskAccess {
        val task = Task()
        task.addOrNot(loadTask)
        return AsyncTaskAccess(task)
    }


    @JvmStatic
    fun getSettings(): AppSettings {
        return Core.settings
    }

    @JvmStatic
    fun start() {
        Core.initialize()
        // Billing starts only when Core enables it, it is not already running and a service
        // factory has been provided.
        if (Core.isBillingEnabled && !Core.isBillingRunning && billingServiceFactory != null) {
            billingController.start()
        }
        licenseManager.start()
        if (this::remoteConfig.isInitialized) {
            remoteConfig.start()
        }

        // Each time a location is selected, its info is moved to the "#global" group unless its id
        // equals the default landscape id.
        locationManager.selectionSignal().add { id: String ->
            val info: LocationInfo = LocationInfoFactory.wrap(locationManager.find(id))
            if (info.id != landscapeManager.defaultLandscapeId) {
                info.group = "#global";
            }
        }
        landscapeManager.start()
    }

    /**
     * The is* flags default to true and must be changed before doInit runs to leave a part out of
     * loading.
     */
    class LoadTask : Task() {
        var isLocale = true
        var isOptions = true
        var isLocations = true
        var isLandscapes = true
        var isRemoteConfig = true

        override fun doInit() {
            p("LoadTask.doInit()")
            // Loading cannot be cancelled once initialized.
            setCancellable(false)
            val isBillingEnabled = Core.isBillingEnabled
            // The license manager receives the billing model only when billing is enabled.
            if (isBillingEnabled) {
                licenseManager.billingModel = billingModel
            }
            add(FunctionTask {
                p("launchCount=" + getSettings().getValue("launchCount"))
            }, false, "successive")
            if (isLocations) {
                addOrNot(locationManager.loadTask, true)
            }
            if (isLandscapes) {
                addOrNot(landscapeManager.loadTask)
            }
            if (isLocale) {
                addOrNot(LocaleHolder.task, true)
            }
            if (isOptions) {
                addOrNot(options.rootOptions)
            }
            // Remote config is loaded only when this task's flag and the model-wide
            // haveRemoteConfig are both true.
            if (isRemoteConfig && haveRemoteConfig) {
                add(RemoteConfigLoadTask(YoModelHelper.remoteConfigDefaultsXmlLocator), true)
            }
        }

        override fun doAfterFinish() {
            loadTask = null
        }

        /**
         * Order of post-load hooks: Core learns options are loaded first, then the license
         * manager, networking (only if enabled), remote config (only if assigned), and finally
         * landscapes.
         */
        override fun doFinish(e: TaskEvent) {
            Core.onOptionsLoaded()
            YoModel.licenseManager.afterOptionsLoaded()
            if (NetworkSettings.isEnabled) {
                YoModelHelper.initNetworking()
            }
            if (YoModel::remoteConfig.isInitialized) {
                remoteConfig.afterYoModelLoaded()
            }
            landscapeManager.afterYoModelLoaded()
        }
    }
}
