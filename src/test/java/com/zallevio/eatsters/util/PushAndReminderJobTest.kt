/*
 * Tests push message handling in MyFirebaseMessagingService and the pickup reminder alarm through
 * Robolectric shadows of NotificationManager and AlarmManager. push builds a RemoteMessage bundle,
 * with notification keys only when a title is given plus the data entries, and hands it to a
 * freshly created service. acceptedOrder places an order on the test server, advances its clock 61
 * seconds and fetches it back so it carries ready_at. Tests then read notifications by id, start
 * activities from their content intents, and compare reminder times in prefs with the next
 * scheduled alarm.
 */
package com.zallevio.eatsters.util

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import com.zallevio.eatsters.AppTest
import com.zallevio.eatsters.R
import com.zallevio.eatsters.activities.SplashActivity
import com.zallevio.eatsters.activities.tabs.MainTabsActivity
import com.zallevio.eatsters.appServer
import com.zallevio.eatsters.call
import com.zallevio.eatsters.common.activities.order_summary.OrderSummaryActivity
import com.zallevio.eatsters.common.events.NotificationArrivedEvent
import com.zallevio.eatsters.fragments.TabsViewModel
import com.zallevio.eatsters.placeOrder
import com.zallevio.eatsters.userField
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

/** Jobs 11 (push messages) and 12 (pick-up reminder). */
class PushAndReminderJobTest : AppTest() {
    /**
     * Getters, so each use fetches the service and its shadow again.
     */
    private val manager get() = app.getSystemService(NotificationManager::class.java)
    private val notifications get() = shadowOf(manager)
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    /** A message as FCM hands it to the service: a notification payload (unless [title] is null) and data. */
    private fun push(data: Map<String, String>, title: String? = "Pizzeria Napoli") {
        val bundle = Bundle()
        if (title != null) {
            bundle.putString("gcm.n.e", "1")
            bundle.putString("gcm.n.title", title)
            bundle.putString("gcm.n.body", "Your order is being prepared")
        }
        // Data entries go into the same bundle as the notification keys.
        data.forEach { (k, v) -> bundle.putString(k, v) }
        // A new service is built and created for every message.
        service().onMessageReceived(RemoteMessage(bundle))
    }

    private fun service() = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

    /** Anna's new order as the server sends it once the restaurant accepted it (so it has ready_at). */
    private fun acceptedOrder(): JsonObject {
        signIn()
        val id = appServer.placeOrder("token-anna")
        appServer.advanceClock(61)
        return appServer.call("GET", "v3/orders/$id", "token-anna")
    }

    /**
     * Turns epoch millis into a local hour and minute pair; the date is dropped.
     */
    private fun hourAndMinute(millis: Long) = Calendar.getInstance().run {
        timeInMillis = millis
        get(Calendar.HOUR_OF_DAY) to get(Calendar.MINUTE)
    }

    /**
     * Notifications on a channel need that channel created, so this asserts the app created it.
     */
    private fun assertShowable(n: Notification) =
        assertNotNull("no channel ${n.channelId}", manager.getNotificationChannel(n.channelId))

    @Test
    fun orderPushRefreshesShowsTheOrderAndSetsTheReminder() {
        val order = acceptedOrder()
        val arrived = mutableListOf<NotificationArrivedEvent>()
        val listener = object {
            @Subscribe
            fun on(e: NotificationArrivedEvent) { arrived += e }
        }
        // The listener is registered only around the push, so arrived counts only that message's
        // events.
        EventBus.getDefault().register(listener)
        push(mapOf("order" to order.toString()))
        EventBus.getDefault().unregister(listener)
        assertEquals(1, arrived.size)

        // The test expects an order's notification under the order's id.
        val n = notifications.getNotification(order["id"].asInt)
        assertShowable(n)
        // The pending intent's saved intent is started as the summary, which must load the order's
        // number from the server.
        val summary = start(OrderSummaryActivity::class.java, shadowOf(n.contentIntent).savedIntent)
        waitFor("the order's summary from the server") { summary.title?.contains(order["number"].asString) == true }

        // ready_at is in seconds, so times 1000 gives millis; the stored reminder and the alarm's
        // trigger must share its hour and minute.
        val ready = hourAndMinute(order["ready_at"].asLong * 1000)
        assertEquals(ready, prefs.reminderHour to prefs.reminderMinute)
        assertEquals(1, prefs.activeOrders)
        assertEquals(ready, hourAndMinute(alarms.peekNextScheduledAlarm()!!.triggerAtTime))
    }

    @Test
    fun pushRules() {
        // A data-only message is ignored.
        push(mapOf("restaurant_id" to "2", "meal_id" to "201"), title = null)
        assertTrue(notifications.allNotifications.isEmpty())

        // A festival-mode order is shown but sets no reminder.
        val festival = acceptedOrder().apply { addProperty("is_festival_mode", true) }
        push(mapOf("order" to festival.toString()))
        assertNotNull(notifications.getNotification(festival["id"].asInt))
        assertNull(alarms.peekNextScheduledAlarm())
        assertEquals(0, prefs.activeOrders)

        // An offer without a meal opens the main screen with no meal to show.
        push(mapOf("restaurant_id" to "2"), title = "Burger Dock")
        // The test expects an offer without a meal under notification id 0, opening the main
        // screen with no restaurant extra.
        val plain = shadowOf(notifications.getNotification(0).contentIntent).savedIntent
        assertEquals(MainTabsActivity::class.java.name, plain.component!!.className)
        assertNull(plain.getStringExtra("restaurant_id"))
    }

    @Test
    fun offerPushOpensTheMainScreenAtThatMeal() {
        pastWelcome()
        push(mapOf("restaurant_id" to "2", "meal_id" to "201"), title = "Burger Dock")
        // The test expects an offer with a meal under notification id 200000.
        val n = notifications.getNotification(200000)
        assertShowable(n)
        assertEquals("Burger Dock", n.extras.getString(Notification.EXTRA_TITLE))
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals("2", open.getStringExtra("restaurant_id"))
        assertEquals("201", open.getStringExtra("meal_id"))
        val main = start(MainTabsActivity::class.java, open)
        // The offer's intent must surface as a meal deal in the activity's TabsViewModel.
        val deal = ViewModelProvider(main)[TabsViewModel::class.java].mealDealEvent
        waitFor("the meal deal on the main screen") { deal.value != null }
        assertEquals(2 to 201, deal.value!!.restaurantId to deal.value!!.mealId)
    }

    @Test
    fun newTokenIsSentOnlyForAStoredUser() {
        // With no stored user the token must not be sent; the sleep and idle give any request time
        // to run, and no toast means nothing surfaced.
        service().onNewToken("token-without-user")
        Thread.sleep(300)
        idle()
        assertNull(ShadowToast.getLatestToast())

        signIn("token-boris", "boris@example.com")
        service().onNewToken("fcm-boris-1")
        waitFor("the token on the server") { appServer.userField("boris@example.com", "deviceToken") == "fcm-boris-1" }
    }

    @Test
    fun reminderAtItsTimeShowsANotificationThatOpensTheLauncher() {
        push(mapOf("order" to acceptedOrder().toString()))
        // Firing the alarm the order push scheduled must post the reminder and reset the active
        // order count to 0.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        idle()

        val n = notifications.getNotification(NotificationScheduler.DAILY_REMINDER_REQUEST_CODE)
        assertNotNull("no reminder shown", n)
        assertShowable(n)
        assertEquals(app.getString(R.string.order_ready), n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(0, prefs.activeOrders)
        val launcher = shadowOf(n.contentIntent).savedIntent
        assertEquals(SplashActivity::class.java.name, launcher.component!!.className)
        val splash = start(SplashActivity::class.java, launcher)
        // The launcher intent opens SplashActivity, which must go on to the main tabs.
        assertEquals(MainTabsActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun afterARebootTheStoredReminderIsScheduledAgain() {
        val now = Calendar.getInstance()
        // One hour ago, so today's reminder time has already passed.
        val past = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, -1) }
        prefs.setReminderHour(past.get(Calendar.HOUR_OF_DAY))
        prefs.setReminderMinute(past.get(Calendar.MINUTE))

        // The boot broadcast makes the receiver schedule the stored reminder again.
        AlarmReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))

        val at = Calendar.getInstance().apply { timeInMillis = alarms.peekNextScheduledAlarm()!!.triggerAtTime }
        assertEquals(past.get(Calendar.HOUR_OF_DAY) to past.get(Calendar.MINUTE), at.get(Calendar.HOUR_OF_DAY) to at.get(Calendar.MINUTE))
        // The time has passed today, so it fires tomorrow.
        assertTrue(at.after(now))
        // Within 24 hours: now 10:00 with a stored 09:00 gives 09:00 tomorrow, 23 hours ahead.
        assertTrue(at.timeInMillis - now.timeInMillis < 24 * 3600 * 1000L)
        assertTrue(notifications.allNotifications.isEmpty())
    }
}
