/*
 * Acts as a service locator through default methods: each method reaches the running application
 * through MyApplication.instance or a library singleton, so callers get dependencies without
 * building them. Each call to a manager method builds a new object from the shared preference
 * utility and the API service. The order state manager and the preferences come from shared
 * instances.
 */
package com.zallevio.eatsters.common

import android.content.Context

import com.zallevio.eatsters.common.api.ApiService
import com.zallevio.eatsters.common.api.EatsterApiService
import com.zallevio.eatsters.common.managers.OrderReviewManager
import com.zallevio.eatsters.common.managers.OrderReviewManagerImpl
import com.zallevio.eatsters.common.managers.app_review_manager.AppReviewManager
import com.zallevio.eatsters.common.managers.app_review_manager.AppReviewManagerImpl
import com.zallevio.eatsters.common.managers.app_upgrade_manager.AppUpgradeManager
import com.zallevio.eatsters.common.managers.order_state_manager.OrderStateManager
import com.zallevio.eatsters.common.util.PreferenceUtils
import com.zallevio.eatsters.common.util.Preferences

interface IDependencyProvider {

    fun pUtils(): PreferenceUtils {
        return PreferenceUtils.shared()
    }

    /**
     * Reads the lateinit instance that MyApplication.onCreate sets. Any method here that goes
     * through app() throws if it is called before that assignment.
     */
    fun app(): MyApplication {
        return MyApplication.instance
    }

    fun appContext(): Context {
        return app().applicationContext
    }

    fun apiService(): ApiService {
        return app().apiService
    }

    /**
     * Reads the same property as apiService(), so both methods hand back the same client, typed as
     * EatsterApiService.
     */
    fun newApiService(): EatsterApiService {
        return app().apiService
    }

    /**
     * Each call builds a new manager, so any state it keeps is not shared between callers.
     */
    fun appUpgradeManager(): AppUpgradeManager {
        return AppUpgradeManager(pUtils(), newApiService())
    }

    fun orderReviewManager(): OrderReviewManager {
        return OrderReviewManagerImpl(pUtils(), newApiService())
    }

    fun appReviewManager(): AppReviewManager {
        return AppReviewManagerImpl(pUtils())
    }

    fun orderStateManager(): OrderStateManager {
        return OrderStateManager.shared
    }

    fun preferences(): Preferences {
        return Preferences.getInstance(appContext())
    }
}
