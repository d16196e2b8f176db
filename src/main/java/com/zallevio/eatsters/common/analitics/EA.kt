/*
 * Singleton wrapper around FirebaseAnalytics that tags later events with the platform and app
 * version. It also offers helpers that build item-selection and screen-view bundles from the keys
 * in AK.
 */
package com.zallevio.eatsters.common.analitics

import android.os.Bundle
import com.zallevio.eatsters.common.MyApplication
import com.zallevio.eatsters.common.util.BuildConfigHelper
import com.google.firebase.analytics.FirebaseAnalytics

object EA {

    val analitics: FirebaseAnalytics

    init {
        // This runs on the object's first access, so the application context must already be set
        // by then.
        analitics = FirebaseAnalytics.getInstance(MyApplication.appContext)
        analitics.setDefaultEventParameters(Bundle().apply {
            putString("platform", "android")
            putString("version", BuildConfigHelper.VERSION_NAME)
        })
    }

    /**
     * A null bundle logs the event with only the default parameters.
     */
    fun logEvent(eventName: String, bundle: Bundle? = null) {
        analitics.logEvent(eventName, bundle)
    }

    fun select(item: Selectable) {
        logEvent(AK.ITEM_CLICK, Bundle().apply {
            putString(AK.APP_ITEM_ID, item.itemId())
            putString(AK.APP_ITEM_NAME, item.itemName())
            putString(AK.APP_ITEM_TYPE, item.itemType())
        })
    }

    fun screenView(name: String, flowName: String = AK.unknownFlow) {
        logEvent(
            AK.APP_SCREEN_VIEW, Bundle().apply {
                putString(AK.APP_SCREEN_NAME, name)
                putString(AK.FLOW_NAME_KEY, flowName)
            }
        )
    }
}
