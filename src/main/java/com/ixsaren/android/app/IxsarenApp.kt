/*
 * Application entry point: on process start it sets up AppCenter analytics and crash reporting,
 * starts Koin dependency injection with four modules, then initializes the Sugar ORM context.
 * onTerminate releases the Sugar context.
 */
package com.ixsaren.android.app

import android.app.Application
import android.util.Log
import com.ixsaren.android.koin.ApiModule
import com.ixsaren.android.koin.AppModule
import com.ixsaren.android.koin.PresenterModule
import com.ixsaren.android.koin.StackSportsApiModule
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes
import com.orm.SugarContext
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.core.module.Module

class IxsarenApp : Application() {
    companion object {
        private const val LOG_TAG = "Ixsaren"

        fun logThrowable(t: Throwable?, tag: String = LOG_TAG) {
        }

        fun log(message: String) {
        }
    }

    override fun onCreate() {
        super.onCreate()

        AppCenter.setLogLevel(Log.VERBOSE)
        AppCenter.configure(this, "YOUR_APPCENTER_APP_SECRET")
        // The Analytics and Crashes services start only if configure succeeded.
        if (AppCenter.isConfigured()) {
            AppCenter.start(Analytics::class.java)
            AppCenter.start(Crashes::class.java)
        }
        Analytics.setEnabled(true)
        Crashes.setEnabled(true)

        // Order in this list is the order handed to Koin.
        val koinModules: List<Module> = listOf(
            AppModule.getModule(),
            ApiModule.getModule(),
            StackSportsApiModule.getModule(),
            PresenterModule.getModule()
        )

        Analytics.trackEvent("App started.");

        // Koin gets the application as its Android context so modules can resolve it; this must
        // run before any component asks Koin for a dependency.
        startKoin {
            androidLogger()
            androidContext(this@IxsarenApp)
            modules(koinModules)
        }
        // Sugar is initialized with the application context after Koin is running.
        SugarContext.init(applicationContext);
    }

    override fun onTerminate() {
        super.onTerminate()
        SugarContext.terminate();
    }
}
