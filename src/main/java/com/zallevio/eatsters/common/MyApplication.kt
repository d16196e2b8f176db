/*
 * Starts the app-wide services when the process starts and keeps the current order and its paid
 * flag in memory. onCreate records the device language, registers lifecycle tracking and turns
 * crash reporting on only for non-debug builds. It then publishes itself as the static instance,
 * starts Koin with the modules from koinModules, and finally runs the upgrade check, the launch
 * event and the Rx error handler.
 */
package com.zallevio.eatsters.common

import android.content.Context

import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication

import com.zallevio.eatsters.common.analitics.EA
import com.zallevio.eatsters.common.api.EatsterApiService
import com.zallevio.eatsters.common.api.api_client.ApiClient
import com.zallevio.eatsters.common.di.activityModule
import com.zallevio.eatsters.common.di.applicationModule
import com.zallevio.eatsters.common.di.dataModule
import com.zallevio.eatsters.common.model.Order
import com.zallevio.eatsters.common.util.BuildConfigHelper
import com.zallevio.eatsters.common.util.RxUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.util.Locale

import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.core.context.startKoin

open class MyApplication : MultiDexApplication() {
    var order: Order? = null
    var orderPaid: Boolean = false

    /**
     * Open so that a subclass can replace the module list passed to Koin.
     */
    open fun koinModules(): List<Module> {
        return listOf(applicationModule, activityModule, dataModule)
    }

    companion object {
        lateinit var instance: MyApplication
        /**
         * Holds "sk" until updateLocale replaces it with the device language early in onCreate.
         */
        var languageCode: String = "sk"

        fun updateLocale() {
            val locale = Locale.getDefault()
            languageCode = locale.language
        }

        val appContext: Context
            get() = instance.applicationContext
    }

    override fun onCreate() {
        super.onCreate()
        updateLocale()
        registerActivityLifecycleCallbacks(AppLifecycleTracker())
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(!BuildConfigHelper.DEBUG)
        instance = this
        startKoin {
            androidContext(this@MyApplication)
            modules(koinModules())
        }
        DependencyProvider.appUpgradeManager().upgradeIfNeed()
        EA.logEvent("appLaunch", null)
        RxUtils.initRxErrorHandler()
    }

    /**
     * Each read calls ApiClient.eatsterAPI() again and does not cache the result here.
     */
    val apiService: EatsterApiService
        get() = ApiClient.eatsterAPI()

    /**
     * Copies the stored user into ApiClient.user.
     */
    fun buildNewApiService() {
        ApiClient.user = DependencyProvider.preferences().getUser()
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Installs MultiDex in attachBaseContext, before onCreate runs.
        MultiDex.install(this)
    }
}
