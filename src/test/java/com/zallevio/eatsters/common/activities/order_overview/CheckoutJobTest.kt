/*
 * Tests checkout in OrderOverviewActivity against the server the app talks to, and defines two
 * helpers the other job tests import. fillCart loads a restaurant and its meals through the app's
 * API service and builds OrderStateManager.shared's order as the restaurant screen does.
 * serverPost sends raw JSON posts as a separate client would. Each test signs in, sets a phone or
 * saved payment method when needed, fills the cart, opens the overview, and then slides to pay or
 * works the voucher, tip, gift and payment method views. Results are read back from the shared
 * order, from toasts and dialogs Robolectric records, and from the server through getOrder.
 */
package com.zallevio.eatsters.common.activities.order_overview

import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.zallevio.eatsters.AppTest
import com.zallevio.eatsters.answering
import com.zallevio.eatsters.common.DependencyProvider
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.activities.order_overview.partials.pickupMethodView.TipView
import com.zallevio.eatsters.common.activities.order_overview.partials.pickupMethodView.VoucherView
import com.zallevio.eatsters.common.activities.order_summary.OrderSummaryActivity
import com.zallevio.eatsters.common.helpers.RestaurantHelper
import com.zallevio.eatsters.common.managers.order_state_manager.OrderStateManager
import com.zallevio.eatsters.common.util.BuildConfigHelper
import com.zallevio.eatsters.common.managers.order_state_manager.PickupOptionType
import com.zallevio.eatsters.common.model.Restaurant
import com.mukesh.OtpView
import com.ncorti.slidetoact.SlideToActView
import com.stripe.android.Stripe
import com.stripe.android.view.CardMultilineWidget
import androidx.recyclerview.widget.RecyclerView
import com.zallevio.eatsters.common.activities.order_overview.partials.pickupMethodView.PaymentMethodView
import com.zallevio.eatsters.common.dialogs.PaymentMethodDialog
import com.zallevio.eatsters.laidOut
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowView
import com.zallevio.eatsters.common.dialogs.PaymentMethodManager
import com.zallevio.eatsters.common.dialogs.PaymentMethodType
import com.stripe.android.model.CardBrand
import com.stripe.android.model.PaymentMethod
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.shadows.ShadowToast
import sun.misc.Unsafe

/** The restaurant as RestaurantDetailsViewModel loads it; the first meal picked, the others added as portions. */
internal fun fillCart(restaurantId: Int, vararg mealIds: Int): Restaurant {
    val api = DependencyProvider.apiService()
    // blockingFirst makes both loads synchronous, so the cart is built before the test goes on.
    val restaurant = api.getRestaurantById(restaurantId).blockingFirst()
    restaurant.meals = api.getRestaurantMeals(listOf(restaurantId), listOf(), 1, 100).blockingFirst().data
    RestaurantHelper.processRestaurant(restaurant)
    // Clearing the order and requested time means each call starts a new cart rather than adding
    // to one left by an earlier call or test.
    OrderStateManager.shared.order = null
    OrderStateManager.shared.requestedTime = null
    mealIds.forEachIndexed { i, id ->
        val meal = restaurant.meals.first { it.id == id }
        // The first id goes through handleMealSelection and later ids through addPortion. So
        // fillCart(1, 103, 103, 103, 101) starts with one 103, then adds two more 103 portions and
        // one 101.
        if (i == 0) OrderStateManager.shared.handleMealSelection(meal, restaurant) else OrderStateManager.shared.addPortion(meal, restaurant)
    }
    // The pickup type and the pickup step's done flag are set on the shared manager before any
    // checkout screen opens.
    OrderStateManager.shared.setPickUpOptionType(PickupOptionType.TO_GO)
    OrderStateManager.shared.orderPickupMethodAndTimeSetuped()
    return restaurant
}

/** A request to the server the app talks to, as another client of it would send it. */
internal fun serverPost(path: String, token: String, json: String): String {
    // The path is appended as given, so it is written without a leading slash, as in "v3/orders".
    val c = URL(BuildConfigHelper.URL + path).openConnection() as HttpURLConnection
    c.requestMethod = "POST"
    c.doOutput = true
    // The token goes in the Authorization header exactly as passed, with no scheme prefix.
    c.setRequestProperty("Authorization", token)
    c.setRequestProperty("Content-Type", "application/json")
    c.outputStream.use { it.write(json.toByteArray()) }
    // HttpURLConnection throws an IOException from inputStream on an error status. A post the
    // server refuses therefore fails the calling test here.
    return c.inputStream.bufferedReader().readText()
}

/** Checkout: OrderOverviewActivity with the cart filled as the restaurant screen fills it. */
class CheckoutJobTest : AppTest() {
    private val osm get() = OrderStateManager.shared

    /**
     * The tests that set a phone never meet the phone dialog, which the first test, without one,
     * has to fill in.
     */
    private fun withPhone() = prefs.setUser(prefs.user.apply { phone = "+421900123456" })

    private fun overview() = start(OrderOverviewActivity::class.java)

    private fun slide(activity: OrderOverviewActivity) {
        val slider = activity.findViewById<SlideToActView>(R.id.slideToPay)
        // Calls the slider's completion listener directly instead of simulating a swipe gesture.
        slider.onSlideCompleteListener!!.onSlideComplete(slider)
    }

    private fun redeem(activity: OrderOverviewActivity, code: String) {
        ShadowToast.reset() // the wait below is for this code's answer
        // Opens the voucher dialog through the view's action handler, as tapping it would.
        activity.findViewById<VoucherView>(R.id.voucherView).actionHandler!!.invoke()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<OtpView>(R.id.otpView).setText(code)
        dialog.findViewById<Button>(R.id.redeemButton).performClick()
        // Either the dialog closing or a toast ends the wait, so the helper returns for accepted
        // and refused codes alike.
        waitFor("voucher answer for $code") { !dialog.isShowing || ShadowToast.getTextOfLatestToast() != null }
    }

    /**
     * Fetches the order from the server synchronously, so checks see its server-side state rather
     * than the shared order.
     */
    private fun orderOnServer(id: Int) = DependencyProvider.apiService().getOrder(id).blockingFirst()

    @Test
    fun slideToPayAsksThePhoneTakesACardAndTheUnpaidOrderIsCancelledOnTheServer() {
        signIn()
        // No saved payment method, so the payment step has to ask for a card.
        savedCard(false)
        fillCart(2, 201)
        val activity = overview()
        slide(activity)

        val phoneDialog = ShadowDialog.getLatestDialog()
        phoneDialog.findViewById<EditText>(R.id.etPhoneNumber).setText("900123456")
        phoneDialog.findViewById<SwitchCompat>(R.id.sAgreeWithTC).isChecked = true
        phoneDialog.findViewById<Button>(R.id.bConfirm).performClick()
        // The phone dialog comes first because this user has no phone. Once Confirm succeeds, a
        // different dialog becomes the latest one, and that is the card dialog.
        waitFor("the card dialog") { ShadowDialog.getLatestDialog() !== phoneDialog }
        // Only the end of the stored phone is checked, leaving room for any country prefix the app
        // adds.
        assertTrue(prefs.user.phone.endsWith("900123456"))

        val cardDialog: Dialog = ShadowDialog.getLatestDialog()
        // Google Pay is offered only when the wallet is ready, which the stand-in never is.
        assertEquals(View.GONE, cardDialog.findViewById<View>(R.id.googlePayContainer).visibility)
        val fields = cardDialog.findViewById<CardMultilineWidget>(R.id.card_input_widget)
        (fields.getChildAt(0) as EditText).setText("4242424242424242")
        (fields.getChildAt(1) as EditText).setText("12/40")
        (fields.getChildAt(2) as EditText).setText("123")
        // The first three children of the card widget are filled as number, expiry and CVC, in
        // that order.
        cardDialog.findViewById<Button>(R.id.bPay).performClick()

        waitFor("the order to be cancelled") {
            // The id reads 0 until the order exists. The wait lasts until the server reports that
            // created order as canceled after the failed card payment.
            val id = osm.order?.id ?: 0
            id > 0 && orderOnServer(id).isCanceled
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.payment_unsuccessful)))
        // After a failed payment the overview stays open for another attempt.
        assertFalse(activity.isFinishing)
    }

    /** The overview of a Napoli order that a 100 % voucher pays for whole. */
    private fun paidByAFullVoucher(): OrderOverviewActivity {
        signIn()
        withPhone()
        savedCard(false)
        fillCart(1, 103)
        // The voucher is redeemed right after opening, so callers start from a total of 0.
        return overview().also { redeem(it, "eat100") }
    }

    @Test
    fun aFullVoucherSkipsPaymentAndOpensTheOrderSummary() {
        val activity = paidByAFullVoucher()
        assertEquals(0.0, activity.totalPrice(), 0.001)
        slide(activity)
        waitFor("the order summary") { activity.isFinishing }
        val summary = next(activity, OrderSummaryActivity::class.java)
        assertNotNull(summary)
        val order = orderOnServer(osm.order!!.id)
        assertFalse(order.isCanceled)
        // The coupon covers 8.5, the whole price of the meal, which is why the total was 0.
        assertEquals(8.5, order.appliedCouponValue, 0.001)
    }

    @Test
    fun anOrderRefusedWithAnEmptyAnswerSaysSo() {
        val activity = paidByAFullVoucher()
        // While the block runs, the server answers /v3/orders with status 500 and no body, since
        // -1 means no response body.
        server.answering("/v3/orders", { it.sendResponseHeaders(500, -1); it.close() }) {
            slide(activity)
            waitFor("the server's error") { ShadowToast.showedToast(activity.getString(R.string.err_server_error)) }
        }
        // A server error leaves the overview open.
        assertFalse(activity.isFinishing)
    }

    /** The payment method as the app keeps it after a paid order with "remember the card". */
    private fun savedCard(remember: Boolean) {
        // The manager (an object) keeps the Preferences of the first app this JVM started; each test
        // starts a new app, so it is pointed at this one's, as in a process with its one app.
        val field = PaymentMethodManager::class.java.getDeclaredField("prefs")
        val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
        unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), super.prefs)
        // From here on the manager reads this test's Preferences, so the clearing below acts on
        // this app's stored methods.
        val prefs = PaymentMethodManager.prefs
        // Removes every saved payment method, so only the one set below, if any, exists.
        prefs.paymentMethods.forEach { prefs.removePaymentMethod(it.id) }
        // With remember set, a Visa card ending in 4242 becomes the saved method; otherwise the
        // method type is none.
        PaymentMethodManager.savePaymentMethodType(
            if (remember) PaymentMethodType.savedCard(PaymentMethod("pm_test4242", "card", PaymentMethod.Card(CardBrand.Visa, "4242", 12, 2040)))
            else PaymentMethodType.none)
    }

    @Test
    fun tipVoucherCapRefusedCodesGiftAndReceiptLinesOncePerOrder() {
        signIn()
        savedCard(false)
        fillCart(1, 103, 103, 103, 101)
        val activity = overview()
        // Three portions of 103 and one of 101 come to 32.4.
        assertEquals(32.4, activity.totalPrice(), 0.001)

        redeem(activity, "NOPE42")
        assertEquals(activity.getString(R.string.not_found), ShadowToast.getTextOfLatestToast())
        redeem(activity, "USEDUP")
        assertEquals(activity.getString(R.string.redeem_code_out_of_stock), ShadowToast.getTextOfLatestToast())
        // Both refused codes leave the order without a voucher.
        assertNull(osm.voucher)

        // 20 % of 32.40 is 6.48, capped at 5.
        redeem(activity, "save20")
        assertEquals(5.0, osm.order!!.appliedCouponValue, 0.001)
        // The capped 5.00 comes off 32.40, leaving 27.40.
        assertEquals(27.4, activity.totalPrice(), 0.001)
        // The cap is announced by an alert whose title is
        // dialog_voucher_max_discount_reached_title.
        assertEquals(activity.getString(R.string.dialog_voucher_max_discount_reached_title),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())

        // The 5 % tip, rounded to cents: 5 % of 27.40.
        activity.findViewById<TipView>(R.id.tipView).actionHandler!!.invoke()
        assertEquals(1.37, osm.order!!.tip, 0.001)
        // Anna's loyalty points at Napoli reach its reward: the gift row adds it to the order.
        activity.findViewById<View>(R.id.addRemoveGiftButton).performClick()
        // The gift button marks the order as a loyalty claim.
        assertTrue(osm.order!!.isLoyaltyClaim)
        val receipt = osm.orderItemList().itemsOnReceipt
        // Splitting on a text gives one more piece than it has matches, so size - 1 counts the
        // matches. Each line must appear exactly once.
        assertEquals(1, receipt.split("A free Margherita").size - 1)
        // The tip line is formatted with 1.37 and "€", the same way the receipt writes it.
        val tipLine = activity.getString(R.string.receipt_tip_on_receipt, 1.37, "€")
        assertEquals(1, receipt.split(tipLine).size - 1)
        assertEquals(1, receipt.split("Coupon(SAVE20)").size - 1)
    }

    @Test
    fun aClosedRestaurantAndTooFewLeftoverPortionsReachTheirBranches() {
        signIn()
        withPhone()
        savedCard(true)
        fillCart(5, 501, 502)
        val closed = overview()
        slide(closed)
        // A closed restaurant finishes the overview and leaves err_restaurant_closed as the latest
        // toast.
        waitFor("the closed answer") { closed.isFinishing }
        assertEquals(closed.getString(R.string.err_restaurant_closed), ShadowToast.getTextOfLatestToast())

        fillCart(3, 301)
        // The second cart is built from a leftover meal.
        assertTrue(osm.order!!.meals[0].isLeftover)
        // Someone else takes the two leftover portions first.
        val taken = serverPost("v3/orders", "token-boris",
            """{"order":{"restaurant_id":3,"order_items_attributes":[{"meal_id":3011,"is_leftover":true,"amount":2}]}}""")
        val takenId = Regex("\"id\":(\\d+)").find(taken)!!.groupValues[1]
        // The other client's order is canceled in finally, so its leftover portions come back for
        // later tests.
        try {
            val activity = overview()
            slide(activity)
            // The leftover refusal is found in the screen's text rather than in a toast, and the
            // overview stays open.
            waitFor("the leftover answer") { ShadowView.innerText(activity.window.decorView).contains(activity.getString(R.string.not_enough_leftover_portions)) }
            assertFalse(activity.isFinishing)
        } finally {
            serverPost("v3/orders/$takenId/cancel", "token-boris", "{}")
        }
    }

    @Test
    fun aCardRememberedWithAPaidOrderIsListedAndChoosingItSetsThePaymentMethod() {
        signIn()
        withPhone()
        savedCard(true)
        fillCart(1, 103)
        val first = overview()
        // Opens the payment method dialog by clicking its view and returns the newest
        // PaymentMethodDialog shown.
        fun methodDialog(activity: OrderOverviewActivity): PaymentMethodDialog {
            activity.findViewById<PaymentMethodView>(R.id.paymentMethodView).performClick()
            return ShadowDialog.getShownDialogs().filterIsInstance<PaymentMethodDialog>().last()
        }
        // A new card, remembered, for an order the payment stand-in is set to answer paid.
        methodDialog(first).findViewById<View>(R.id.rlNewCard).performClick()
        val cardDialog = ShadowDialog.getLatestDialog()
        val fields = cardDialog.findViewById<CardMultilineWidget>(R.id.card_input_widget)
        (fields.getChildAt(0) as EditText).setText("5555555555554444")
        (fields.getChildAt(1) as EditText).setText("12/40")
        (fields.getChildAt(2) as EditText).setText("123")
        // The remember switch is what saves this new card after payment.
        cardDialog.findViewById<SwitchCompat>(R.id.sRememberCard).isChecked = true
        // The flag is set only for the pay click and reset in finally, so other tests keep the
        // default answer.
        Stripe.confirmAnswersPaid = true
        try {
            cardDialog.findViewById<Button>(R.id.bPay).performClick()
            waitFor("the paid order's summary") { first.isFinishing }
        } finally {
            Stripe.confirmAnswersPaid = false
        }

        fillCart(1, 103)
        val activity = overview()
        val info = activity.findViewById<TextView>(R.id.tvPaymentInfo)
        // The card remembered with the paid order, ending in 4444, is now the overview's current
        // method.
        assertEquals(activity.getString(R.string.card_last_4_digits, "4444"), info.text.toString())
        val cards = methodDialog(activity).findViewById<RecyclerView>(R.id.rvSavedCards).laidOut()
        val rows = (0 until cards.adapter!!.itemCount).map { cards.findViewHolderForAdapterPosition(it)!!.itemView }
        // Two saved cards: the 4242 card from savedCard(true) and the 4444 card just remembered.
        assertEquals(2, rows.size)
        rows.first { it.findViewById<TextView>(R.id.tvCardLast4).text.contains("4242") }.findViewById<View>(R.id.rlCard).performClick()
        assertEquals(activity.getString(R.string.card_last_4_digits, "4242"), info.text.toString())
        // Choosing the 4242 row updates both the label and the activity's payment method id.
        assertEquals("pm_test4242", activity.paymentMethod!!.id)
    }
}
