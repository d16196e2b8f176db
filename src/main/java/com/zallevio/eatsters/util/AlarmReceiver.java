/*
 * Handles two broadcasts. After device boot it schedules the reminder alarm again from the hour
 * and minute saved in Preferences. Any other intent, such as the scheduled alarm's, decrements the
 * active order count and shows the order-ready notification.
 */
package com.zallevio.eatsters.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zallevio.eatsters.R;
import com.zallevio.eatsters.activities.tabs.MainTabsActivity;
import com.zallevio.eatsters.common.util.Preferences;

public class AlarmReceiver extends BroadcastReceiver {

    String TAG = "AlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() != null && context != null && intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")) {
            Log.d(TAG, "onReceive: BOOT_COMPLETED");
            NotificationScheduler.setReminder(context, AlarmReceiver.class,
                    Preferences.getInstance(context).getReminderHour(),
                    Preferences.getInstance(context).getReminderMinute());
        } else {
            Log.d(TAG, "onReceive: ");
            // The count is only decremented while positive, so it never goes below zero.
            if (Preferences.getInstance(context).getActiveOrders() > 0) {
                Preferences.getInstance(context).setActiveOrders(Preferences.getInstance(context).getActiveOrders() - 1);
            }
            NotificationScheduler.showNotification(context, MainTabsActivity.class, context.getString(R.string.order_ready), context.getString(R.string.time_to_pick_up));
        }
    }
}
