/*
 * Turns push messages into notifications. A message whose data holds an order JSON posts a
 * NotificationArrivedEvent, shows an order notification that opens the order summary, and
 * schedules a pick-up reminder at the order's ready time. Any other message with a notification
 * part becomes a special offer notification opening the main tabs, and messages without one are
 * ignored. Refreshed tokens are sent to the API when a user is stored in Preferences.
 */
package com.zallevio.eatsters.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.zallevio.eatsters.R;
import com.zallevio.eatsters.activities.tabs.MainTabsActivity;
import com.zallevio.eatsters.common.MyApplication;
import com.zallevio.eatsters.common.activities.order_summary.OrderSummaryActivity;
import com.zallevio.eatsters.common.api.ApiException;
import com.zallevio.eatsters.common.api.ApiSimpleSuccesResponse;
import com.zallevio.eatsters.common.api.RxHelper;
import com.zallevio.eatsters.common.api.SimpleObserver;
import com.zallevio.eatsters.common.events.NotificationArrivedEvent;
import com.zallevio.eatsters.common.model.order_history.OrderHistory;
import com.zallevio.eatsters.common.util.Preferences;
import com.zallevio.eatsters.common.util.Toasts;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    private Gson sGson;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Data-only messages stop here, so both paths below always have a notification part to
        // read.
        if (remoteMessage.getNotification() == null) {
            return;
        }
        // Handle data payload of FCM messages.

        sGson = new Gson();

        String orderStr = remoteMessage.getData().get("order");
        // A missing "order" key gives a null string, which Gson turns into a null order, sending
        // the message down the special offer path.
        OrderHistory order = sGson.fromJson(orderStr, OrderHistory.class);

        if (order != null) {
            EventBus.getDefault().post(new NotificationArrivedEvent());
            sendNotification(remoteMessage.getNotification(), order);
            setReminder(order);

        } else {
            // Title and body fall back to empty strings, so the offer notification never gets null
            // text.
            String restaurantName = remoteMessage.getNotification().getTitle() != null ? remoteMessage.getNotification().getTitle() : "";
            String pushMessage = remoteMessage.getNotification().getBody() != null ? remoteMessage.getNotification().getBody() : "";
            showSpecialOfferNotification(restaurantName, pushMessage, remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Festival mode orders get no reminder. Otherwise the ready time's hour and minute are saved
     * for rescheduling after boot, the active order count goes up, and the alarm is set again;
     * only hour and minute are used, so a ready time of 18:45 schedules the next 18:45, today or
     * tomorrow.
     */
    private void setReminder(OrderHistory order) {

        if (order.isFestivalMode()) {
            return;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(order.getReadyAt());

        Preferences.getInstance(this).setReminderHour(calendar.get(Calendar.HOUR_OF_DAY));
        Preferences.getInstance(this).setReminderMinute(calendar.get(Calendar.MINUTE));
        Preferences.getInstance(this).setActiveOrders(Preferences.getInstance(this).getActiveOrders() + 1);
        NotificationScheduler.setReminder(this, AlarmReceiver.class, calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE));
    }

    private NotificationManager getNotificationManager(String channelId) {
        //Set up the notification channel for Android O and above
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android 8 on; creating one again with the same id does not add
        // a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(channelId, "My Notifications", NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription("Channel description");
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            mChannel.enableVibration(true);
            notificationManager.createNotificationChannel(mChannel);
        }

        return notificationManager;
    }

    private void showSpecialOfferNotification(String restaurantName, String pushMessage, Map<String, String> data) {

        Intent intent = new Intent(this, MainTabsActivity.class);

        int restaurantId = 0;
        // Extras are added only when both restaurant_id and meal_id are present; otherwise
        // restaurantId stays 0. It then keys the pending intent, the channel id and the
        // notification id. A non-numeric restaurant_id makes parseInt throw NumberFormatException.
        if (data.containsKey("restaurant_id") && data.containsKey("meal_id")) {
            String restaurantIdStr = data.get("restaurant_id");
            if (restaurantIdStr != null) {
                restaurantId = Integer.parseInt(restaurantIdStr);
            }
            intent.putExtra("restaurant_id", restaurantIdStr);
            intent.putExtra("meal_id", data.get("meal_id"));
        }

        // FLAG_CANCEL_CURRENT replaces an earlier pending intent with the same request code, so
        // the newest extras are the ones delivered.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, restaurantId, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        String channelId = getString(R.string.special_offer_notification_channel_id, restaurantId);

        NotificationManager notificationManager = getNotificationManager(channelId);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_logo_eatster)
                .setColor(getResources().getColor(R.color.colorAccent))
                .setContentTitle(restaurantName)
                .setContentText(pushMessage)
                .setSound(soundUri)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(pushMessage))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build();

        // Restaurant 7 posts under id 700000, so a later offer for the same restaurant replaces
        // the one shown.
        notificationManager.notify(restaurantId * 100000, notification);
    }

    private void sendNotification(RemoteMessage.Notification notificationData, OrderHistory order) {

        Intent intent = new Intent(this, OrderSummaryActivity.class);
        intent.putExtra("flow_name", "orderNotificationFlow");
        OrderSummaryActivity.Companion.updateIntent(intent, order.getId(), true, false);
        // CLEAR_TOP clears the activities above an existing order summary in the task rather than
        // stacking another one on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The order id serves as both request code and notification id, so a newer push for the
        // same order replaces the pending intent and the shown notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, order.getId(), intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        String channelId = getString(R.string.default_notification_channel_id);
        NotificationManager notificationManager = getNotificationManager(channelId);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(order.getReadyAt());

        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Unlike the offer notification, this one does not set auto-cancel, so it stays after
        // being tapped.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_logo_eatster)
                .setColor(getResources().getColor(R.color.colorAccent))
                .setContentTitle(notificationData.getTitle())
                .setContentText(notificationData.getBody())
                .setSound(soundUri)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationData.getBody()))
                .setContentIntent(pendingIntent);

        notificationManager.notify(order.getId(), notificationBuilder.build());
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.d("NEW_TOKEN", "Token refreshed");
        sendRegistrationToServer(s);
    }

    private void sendRegistrationToServer(String token) {

        if (Preferences.getInstance(this).getUser() == null) {
            return;
        }

        // The token is sent together with the device's ANDROID_ID; API errors are shown as a toast
        // on the application context, and successful responses are ignored.
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        RxHelper.observeStringStatus(MyApplication.Companion.getInstance().getApiService().updateToken(token, androidId))
                .subscribe(new SimpleObserver<ApiSimpleSuccesResponse>() {
                    @Override
                    public void onNext(ApiSimpleSuccesResponse response) {
                    }

                    @Override
                    public void onApiException(ApiException e) {
                        Toasts.errorToast(MyApplication.Companion.getInstance(), e.errorCode);
                    }
                });
    }
}
