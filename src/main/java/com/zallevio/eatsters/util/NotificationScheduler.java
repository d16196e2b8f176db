/*
 * Schedules, cancels and shows the pick-up reminder. setReminder cancels any earlier alarm,
 * enables the target receiver component and sets one wake-up alarm at the next occurrence of the
 * given hour and minute; cancelReminder disables the receiver and removes the alarm. Alarms and
 * the shown notification use request code and id 0, so a receiver class has at most one pending
 * reminder and there is one reminder notification at a time.
 */
package com.zallevio.eatsters.util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.zallevio.eatsters.R;
import com.zallevio.eatsters.activities.SplashActivity;

import java.util.Calendar;

public class NotificationScheduler {

    public static final String TAG = "NotificationScheduler";
    /**
     * Shared by the alarm pending intent as request code and by the reminder notification as its
     * id.
     */
    public static final int DAILY_REMINDER_REQUEST_CODE = 0;

    public static void setReminder(Context context, Class<?> cls, int hour, int min) {
        Calendar calendar = Calendar.getInstance();

        // Starts from now with only hour, minute and second replaced, so the milliseconds of the
        // current time remain.
        Calendar setCalendar = Calendar.getInstance();
        setCalendar.set(Calendar.HOUR_OF_DAY, hour);
        setCalendar.set(Calendar.MINUTE, min);
        setCalendar.set(Calendar.SECOND, 0);

        // cancel already scheduled reminders
        cancelReminder(context, cls);

        // A time already past today moves to tomorrow: at 19:00, a request for 18:45 fires at
        // 18:45 the next day, while 19:30 fires today.
        if (setCalendar.before(calendar))
            setCalendar.add(Calendar.DATE, 1);

        // Enable a receiver

        ComponentName receiver = new ComponentName(context, cls);
        PackageManager pm = context.getPackageManager();

        // Must follow cancelReminder, which disables the same component; enabling it again lets it
        // receive the alarm and boot broadcasts.
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

        Intent alarmIntent = new Intent(context, cls);
        // Same component and request code as in cancelReminder, so this pending intent matches the
        // one cancelled there.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, DAILY_REMINDER_REQUEST_CODE, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            // The alarm fires once and does not repeat; a later reminder needs another setReminder
            // call, as after boot.
            am.set(AlarmManager.RTC_WAKEUP, setCalendar.getTimeInMillis(), pendingIntent);
        }
    }

    /**
     * Disabling the receiver also stops it getting boot broadcasts until setReminder enables it
     * again; then both the alarm and the pending intent itself are cancelled.
     */
    public static void cancelReminder(Context context, Class<?> cls) {

        // Disable a receiver
        ComponentName receiver = new ComponentName(context, cls);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        Intent alarmIntent = new Intent(context, cls);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, DAILY_REMINDER_REQUEST_CODE, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    public static void showNotification(Context context, Class<?> cls, String title, String content) {

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Intent notificationIntent = new Intent(context, cls);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, SplashActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(cls);

        // Adds the Intent to the top of the stack
        stackBuilder.addNextIntent(notificationIntent);

        // From Android 8 a notification shows only on a channel that exists.
        String channelId = context.getString(R.string.default_notification_channel_id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(channelId, "My Notifications", NotificationManager.IMPORTANCE_DEFAULT));
        }

        Notification n = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setColor(Color.GREEN)
                .setLights(Color.GREEN, 1500, 1500) //set lights
                .setSound(notificationSound)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setSmallIcon(R.drawable.ic_logo_eatster)
                .setContentIntent(pendingIntent).build();


        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting under id 0 replaces any reminder notification still shown.
        notificationManager.notify(DAILY_REMINDER_REQUEST_CODE, n);

    }
}
