package com.zallevio.eatsters

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.zallevio.eatsters.common.MyApplication
import com.zallevio.eatsters.common.fragments.restaurants.LocationProvider
import com.zallevio.eatsters.common.managers.order_state_manager.OrderStateManager
import com.zallevio.eatsters.common.model.User
import com.zallevio.eatsters.common.util.Preferences
import com.zallevio.eatsters.fragments.restaurant_filter.SearchFilterManager
import com.zallevio.eatsters.fragments.restaurants.RestaurantsFragment
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Base of the job tests: the app as Android starts it (EatsterApplication from the manifest)
 * against the backend replacement that AppTestRunner starts.
 */
@RunWith(AppTestRunner::class)
abstract class AppTest {
    protected val app: EatsterApplication get() = ApplicationProvider.getApplicationContext()
    protected val server get() = AppTestRunner.server
    protected val prefs: Preferences get() = Preferences.getInstance(app)

    private val controllers = mutableListOf<ActivityController<*>>()

    /** [type] started as Android starts it, up to resumed; it is closed after the test. */
    protected fun <T : Activity> build(type: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(type, intent).also { controllers += it }.setup()

    protected fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T = build(type, intent).get()

    /**
     * Nothing of this test runs into the next: the answers still on their way land, its screens
     * close through their controllers (their observers and view models go), and the process-wide
     * singletons it used start over.
     */
    @After
    fun stopApp() {
        settle()
        controllers.reversed().forEach { runCatching { it.close() } }
        idle()
        OrderStateManager.shared.order = null
        OrderStateManager.shared.requestedTime = null
        LocationProvider.shared.lastLocation = null
        LocationProvider::class.java.getDeclaredField("listeners").apply { isAccessible = true }.set(LocationProvider.shared, CopyOnWriteArrayList<Any>())
        RestaurantsFragment.restaurants = null
        SearchFilterManager.shared.resetState()
        stopKoin()
        // The next test starts a new app: the subscribers of this one's screens leave with it.
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
    }

    /** Runs what the main looper has queued, for the answers that come back from other threads. */
    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the answers on their way land: until the backend has had no request in flight for 100 ms. */
    protected fun settle() {
        var quiet = 0
        val end = System.currentTimeMillis() + 5000
        while (quiet < 5 && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle()
            quiet = if (server.requestsInFlight() == 0) quiet + 1 else 0
        }
    }

    protected fun waitFor(what: String, timeoutMs: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** A returning user: past the intro and welcome, signed in with a seed user's token. */
    protected fun signIn(token: String = "token-anna", email: String = "anna@example.com") {
        prefs.isFirstStart = false
        prefs.setIsInWelcome(false)
        prefs.setUser(User().apply { this.token = token; this.email = email })
        MyApplication.instance.buildNewApiService()
    }

    /** Signs in a new user with [points] loyalty points at Pizzeria Napoli (its reward takes 10); returns the email. */
    protected fun signInWithNapoliPoints(points: Int): String {
        val email = "claim${System.nanoTime()}@example.com"
        val token = server.register(email)
        @Suppress("UNCHECKED_CAST")
        (server.userField(email, "loyaltyBase") as MutableMap<Int, Int>)[1] = points
        signIn(token, email)
        return email
    }

    /** Taps "Claim reward" in the loyalty popup on screen and waits for the claim's toast. */
    protected fun claimInLoyaltyPopup() {
        val dialog = ShadowDialog.getShownDialogs().last { it.findViewById<View>(R.id.bClaimDialog) != null }
        dialog.findViewById<View>(R.id.bClaimDialog).performClick()
        waitFor("the claim") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.loyalty_points_successfuly_reseted) }
    }

    protected fun pastWelcome() {
        prefs.isFirstStart = false
        prefs.setIsInWelcome(false)
    }

    /** The activity that [from] started last, created and resumed. */
    protected fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent: Intent = shadowOf(from).nextStartedActivity
        assertNotNull("no activity started from ${from.javaClass.simpleName}", intent)
        require(intent.component?.className == type.name) { "started ${intent.component?.className}, not ${type.name}" }
        return start(type, intent)
    }
}
