/*
 * Counts only once registered as the application's activity lifecycle callbacks. Switching
 * activities keeps the count above zero, since the new activity starts before the old one stops.
 */
package com.zallevio.eatsters.common

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Counts the started activities, so the app knows whether it is in the foreground.
 */
class AppLifecycleTracker : Application.ActivityLifecycleCallbacks {

    private var numStarted = 0

    val isInForeground: Boolean
        get() = numStarted > 0

    override fun onActivityStarted(activity: Activity) {
        numStarted++
    }

    override fun onActivityStopped(activity: Activity) {
        // The guard keeps the count from going below zero when a stop arrives whose start was not
        // counted.
        if (numStarted > 0) numStarted--
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
