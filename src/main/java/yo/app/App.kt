package yo.app

import android.app.Application
import billing.StandInBillingService
import runtime.AppContextHolder
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoRemoteConfig
import yo.lib.mp.model.billing.BillingServiceFactory

/** Starts the model: the context first (the model's settings and YoModelHelper read it), then the load and the save watcher. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        AppContextHolder.setContext(this)
        // This app's model has remote config; its defaults load with the model.
        if (!YoModel.haveRemoteConfig) {
            YoModel.remoteConfig = YoRemoteConfig()
            YoModel.haveRemoteConfig = true
        }
        YoModel.billingServiceFactory = BillingServiceFactory { StandInBillingService() }
        YoModel.start()
        YoModel.loadTask?.start()
        YoModel.saveWatcher.start()
    }
}
