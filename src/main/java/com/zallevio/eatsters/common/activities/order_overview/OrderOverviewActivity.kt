/*
 * Runs the checkout screen for the order held in the shared order-state manager. It shows
 * restaurant info, the receipt, pickup, tip, voucher and payment widgets, and takes the user from
 * a buy gesture to a paid order. performBuyClick checks for train seat, phone number and pickup
 * time, then either requests an order id through the view model or opens the card dialog;
 * payWithGoogle starts the Google Pay sheet instead. requestPaymentIntent and confirmPayment pass
 * the chosen Stripe payment method to Stripe, and the outcome returns in onActivityResult, which
 * opens the order summary or reports the cancellation to the server. Order, voucher, tip and
 * requested time live in orderStateManager, so each dialog callback writes there and then reloads
 * the receipt or pickup view.
 */
package com.zallevio.eatsters.common.activities.order_overview

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.Pair
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.zallevio.eatsters.common.DependencyProvider
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.activities.BaseActivity
import com.zallevio.eatsters.common.activities.order_overview.partials.SCRestaurantInfoViewHolder
import com.zallevio.eatsters.common.activities.order_overview.partials.pickupMethodView.PaymentMethodView
import com.zallevio.eatsters.common.activities.order_overview.partials.pickupMethodView.PickupMethodView
import com.zallevio.eatsters.common.activities.order_overview.partials.pickupMethodView.TipView
import com.zallevio.eatsters.common.activities.order_overview.partials.pickupMethodView.VoucherView
import com.zallevio.eatsters.common.activities.order_overview.partials.receiptView.SCReceiptListAdapter
import com.zallevio.eatsters.common.activities.order_summary.OrderSummaryActivity
import com.zallevio.eatsters.common.analitics.EA
import com.zallevio.eatsters.common.api.ApiException
import com.zallevio.eatsters.common.api.ApiSimpleSuccesResponse
import com.zallevio.eatsters.common.api.Requests
import com.zallevio.eatsters.common.api.Responses
import com.zallevio.eatsters.common.api.RxHelper
import com.zallevio.eatsters.common.api.SimpleObserver
import com.zallevio.eatsters.common.api.response.base.ApiResponse
import com.zallevio.eatsters.common.api.response.base.ApiSuccesResponse
import com.zallevio.eatsters.common.dialogs.AddNewPaymentMethodResult
import com.zallevio.eatsters.common.dialogs.PaymentCardDialog
import com.zallevio.eatsters.common.dialogs.PaymentCardDialogListener
import com.zallevio.eatsters.common.dialogs.PaymentMethodDialog
import com.zallevio.eatsters.common.dialogs.PaymentMethodDialogListener
import com.zallevio.eatsters.common.dialogs.PaymentMethodManager
import com.zallevio.eatsters.common.dialogs.PaymentMethodType
import com.zallevio.eatsters.common.dialogs.PhoneNumberDialog
import com.zallevio.eatsters.common.dialogs.PhoneNumberDialogListener
import com.zallevio.eatsters.common.dialogs.PickupOptionAndTimeDialog
import com.zallevio.eatsters.common.dialogs.PickupOptionAndTimeDialogListener
import com.zallevio.eatsters.common.dialogs.VoucherDialog
import com.zallevio.eatsters.common.dialogs.VoucherListener
import com.zallevio.eatsters.common.dialogs.order_on_train.OrderOnTrainDialog
import com.zallevio.eatsters.common.dialogs.order_on_train.OrderOnTrainDialogListener
import com.zallevio.eatsters.common.events.OrderFinishedEvent
import com.zallevio.eatsters.common.model.Order
import com.zallevio.eatsters.common.model.OrderReviewInfo
import com.zallevio.eatsters.common.model.Restaurant
import com.zallevio.eatsters.common.model.Voucher
import com.zallevio.eatsters.common.model.hasLoyaltyProgram
import com.zallevio.eatsters.common.model.hasTrain
import com.zallevio.eatsters.common.util.BuildConfigHelper
import com.zallevio.eatsters.common.util.Preferences
import com.zallevio.eatsters.common.util.TimerExecutor
import com.zallevio.eatsters.common.util.Toasts
import com.zallevio.eatsters.common.util.hide
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.IsReadyToPayRequest
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.PaymentDataRequest
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.gms.wallet.Wallet
import com.google.android.gms.wallet.WalletConstants
import com.ncorti.slidetoact.SlideToActView
import com.stripe.android.ApiResultCallback
import com.stripe.android.GooglePayConfig
import com.stripe.android.PaymentAuthConfig
import com.stripe.android.PaymentConfiguration
import com.stripe.android.PaymentIntentResult
import com.stripe.android.Stripe
import com.stripe.android.model.Card
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.PaymentMethod
import com.stripe.android.model.PaymentMethodCreateParams
import com.stripe.android.model.StripeIntent
import jp.wasabeef.blurry.Blurry
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Calendar
import java.util.Date
import kotlin.math.abs

/**
 * The activity sets itself as listener on each dialog it opens, so dialog results come back
 * through the override methods below, not through return values.
 */
class OrderOverviewActivity : BaseActivity(),
        PickupOptionAndTimeDialogListener,
        PaymentMethodDialogListener,
        PhoneNumberDialogListener,
        PaymentCardDialogListener,
        AddRemoveGiftDelegate,
        VoucherListener,
        OrderOnTrainDialogListener {

    /**
     * Shared holder of the order, voucher, requested time and train seat; every screen change is
     * written here before the views are refreshed from it.
     */
    internal val orderStateManager = DependencyProvider.orderStateManager()
    /**
     * Created on demand by timer() and dropped by invalidateTimer, so each resume after a pause
     * gets a fresh instance.
     */
    private var timer: TimerExecutor? = null
    val viewModel: OrderOverviewViewModel by viewModels()
    /**
     * Created in onCreate and set to null in onPause; onResume does not recreate it, so any user
     * of it must allow null.
     */
    internal var handler: Handler? = null
    internal var rootView: View? = null
    internal var isClosing = false

    /**
     * Resolves to null when the layout has no gift container, which is why callers use a safe
     * call. Its first access is in init, after setContentView, because findViewById before that
     * would find nothing.
     */
    private val addRemoveGiftAdapter by lazy {
        val view = findViewById<View?>(R.id.addRemoveGisfContainer) ?: return@lazy null
        return@lazy AddRemoveGiftContinerAdapter(view)
    }

    /**
     * Set only by handlePaymentMethodChange. It is read through isCurrentMethodGooglePay(), which
     * also requires isGooglePayAvailable.
     */
    private var isCurrentMethodGooglePay = false
    /**
     * Starts false and is set from the asynchronous isReadyToPay result, so early UI setup treats
     * Google Pay as unavailable until that callback runs.
     */
    private var isGooglePayAvailable: Boolean = false
    /**
     * Stripe payment method used for the charge: a saved card, or one created from a new card or
     * from Google Pay data. Null means one still has to be created, and a failed or cancelled
     * payment resets it to null.
     */
    internal var paymentMethod: PaymentMethod? = null

    internal var mStripe: Stripe? = null
    private var paymentsClient: PaymentsClient? = null
    /**
     * Card typed into the card dialog; createConfirmPaymentIntentParams reads it only when
     * paymentMethod is null.
     */
    private var card: Card? = null

    private var progressBar: ProgressBar? = null
    /**
     * Taken from the card dialog; only a Succeeded payment with this flag set stores the card as
     * the saved method.
     */
    private var shouldRememberCard = false
    /**
     * Filled by a successful requestPaymentIntent; confirmPayment reads its secret, so
     * confirmation must come after that response.
     */
    private var paymentIntentResponse: Responses.PaymentIntentResponse? = null

    /**
     * Order of steps matters here. The layout must be set before init and initStripe look up
     * views, and initStripe's asynchronous readiness check refreshes the payment view once Google
     * Pay availability is known.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handler = Handler()
        // finish only schedules the close, so the remaining setup below still runs for this call.
        if (orderStateManager.order == null) {
            finish()
        }
        orderStateManager.updateRoundUpIfNeed()
        // Clears any half-entered new-card state before the payment views read the saved method.
        PaymentMethodManager.resetNewCardState()
        setContentView(R.layout.activity_order_overview)
        rootView = findViewById(android.R.id.content)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowHomeEnabled(true)
        }
        setTitle(R.string.order_overview)
        init()
        initStripe()
        // The stored discount multiplier decides the status bar colour.
        updateStatusBarColor(Preferences.getInstance(this).getDiscount())
        //Analytics
        EA.screenView("orderOverview", flowName)
    }

    /**
     * The timer is stopped and discarded here, and onResume builds a new one through timer().
     */
    override fun onPause() {
        super.onPause()
        handler = null
        invalidateTimer()
    }

    @SuppressLint("ObsoleteSdkInt")
    private fun updateStatusBarColor(discount: Float) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            if (discount == 0.5f) {
                window.statusBarColor = resources.getColor(R.color.red)
            }
            if (discount == 0.75f) {
                window.statusBarColor = resources.getColor(R.color.yellow)
            }
            if (discount == 1.0f) {
                window.statusBarColor = resources.getColor(R.color.colorPrimaryDark)
            }
        }
    }

    /**
     * Builds every section from orderStateManager, then applies defaults for time and delivery. A
     * pending redeem code is applied last, once the voucher view exists.
     */
    private fun init() {
        val model = orderStateManager.restaurantInfoModel()
        SCRestaurantInfoViewHolder(findViewById<ConstraintLayout>(R.id.restaurantInfoContainer)).configure(model)
        reloadReceiptList()
        progressBar = findViewById(R.id.pbLoading)
        findViewById<PickupMethodView>(R.id.pickupMethodView).actionHandler = {
            showTakeawayDialog()
        }
        initPaymentMethod()
        configureTipView()
        configureVoucherView()
        updateDefaults()
        addRemoveGiftAdapter?.delegate = this
        //handle redeem code
        orderStateManager.voucherToAdd?.let {
            // The pending code is cleared before the request, so it is redeemed at most once even
            // if init runs again. Without a restaurant id it is dropped and not redeemed.
            orderStateManager.voucherToAdd = null
            val restaurantId = orderStateManager.order?.getRestaurant()?.id
            if (restaurantId != null) {
                redeemVoucher(it, restaurantId)
            }
        }
    }

    /**
     * The tip view toggles the tip on each tap. On setup the tip is forced off, so every visit to
     * this screen starts without a tip.
     */
    private fun configureTipView() {
        findViewById<TipView>(R.id.tipView).actionHandler = {
            val activate = !(orderStateManager.order?.isTipAdded ?: false)
            refreshOrderInfo(activate)
        }
        orderStateManager.order?.isTipAdded = false
        refreshOrderInfo(false)
    }

    private fun configureVoucherView() {
        findViewById<VoucherView>(R.id.voucherView).actionHandler = {
            this.showVoucherDialog()
        }
        findViewById<VoucherView>(R.id.voucherView).configureVoucherState(orderStateManager.voucher)
    }

    /**
     * Reuses the existing receipt adapter when there is one, and creates it on the first call. The
     * total text is the price with two decimals followed directly by the currency, for example
     * 12.5 and EUR give "12.50EUR". String.format uses the default locale, so the separator may be
     * a comma.
     */
    private fun reloadReceiptList() {
        val items = orderStateManager.receiptItemsList()
        val adapter = findViewById<RecyclerView>(R.id.receiptList).adapter as? SCReceiptListAdapter
        if (adapter != null) {
            adapter.updateList(items)
        } else {
            findViewById<RecyclerView>(R.id.receiptList).apply {
                this.adapter = SCReceiptListAdapter(items)
            }
        }
        val txt = "${String.format("%.2f", totalPrice())}${orderStateManager.order?.getRestaurant()?.currency}"
        getString(R.string.slide_to_pay)
        findViewById<TextView>(R.id.tvTotalPrice).text = txt
    }

    /**
     * The dialog cannot be cancelled, so its OK button, which closes this screen, is the only way
     * out.
     */
    internal fun showInvalidOrderDialog() {
        AlertDialog.Builder(this)
                .setTitle(R.string.invalid_order_title)
                .setMessage(R.string.invalid_order_text)
                .setPositiveButton(getString(R.string.ok)) { _, _ ->
                    finish()
                }
                .setCancelable(false)
                .show()
    }

    /**
     * Like the invalid-order dialog, it cannot be cancelled, and OK closes the screen.
     */
    internal fun showRestaurantClosedDialog() {
        AlertDialog.Builder(this)
                .setTitle(R.string.no_available_times_title)
                .setMessage(R.string.no_available_times_text)
                .setPositiveButton(getString(R.string.ok)) { _, _ ->
                    finish()
                }
                .setCancelable(false)
                .show()
    }

    /**
     * Creates the timer once with an OrderTimerCheck bound to this activity and a period value of
     * 60000. Later calls return the same instance until invalidateTimer clears it.
     */
    fun timer() : TimerExecutor? {
        if (timer == null) {
            timer = TimerExecutor(OrderTimerCheck(this), 60000)
        }
        return timer
    }

    fun invalidateTimer() {
        timer?.stop()
        timer = null
    }

    /**
     * The coupon lookup reports through three handlers, one each for success, error and an empty
     * result.
     */
    private fun redeemVoucher(redeemCode: String, restaurantId: Int) {
        DependencyProvider.apiService().getCouponDetails(redeemCode, restaurantId).enqueueCall(
            RedeemVoucherSuccessHandler(this), RedeemVoucherErrorHandler(this), RedeemVoucherEmptyHandler(this))
    }

    /**
     * When no restaurant is selected, the dialog gets restaurant id 0.
     */
    private fun showVoucherDialog() {
        val dialog = VoucherDialog(this)
        dialog.restaurantId = orderStateManager.selectedRestaurant?.id ?: 0
        dialog.voucher = orderStateManager.voucher
        dialog.listener = this
        dialog.show()
    }

    private fun firstTimeData(): Pair<Long, String> {
        return orderStateManager.firstTimeData()
    }

    /**
     * Sets the requested time to the first time the manager offers; the pair's first value is
     * epoch milliseconds, and the !! throws if it is null. The pickup view is refreshed so it
     * shows the new time.
     */
    private fun setValidRequestedTime() {
        val firstTime = firstTimeData()

        val c = Calendar.getInstance()
        c.timeInMillis = firstTime.first!!
        requestedTime = c
        findViewById<PickupMethodView>(R.id.pickupMethodView).updatePickUpMethodAndTime()
    }

    /**
     * Resets the time to the first valid slot and redraws the delivery info. init calls it, and so
     * can code elsewhere in the package, since it is internal.
     */
    internal fun updateDefaults() {
        setValidRequestedTime()
        updateDeliveryInfo()
    }

    /**
     * The fallback button and the slider both lead to performBuyClick, while the Google Pay button
     * leads to payWithGoogle. The saved method is applied here with Google Pay possibly still
     * marked unavailable, and the isReadyToPay callback applies it again later.
     */
    private fun initPaymentMethod() {
        findViewById<PaymentMethodView>(R.id.paymentMethodView).actionHandler = {
            showPaymentMethodDialog()
        }
        findViewById<Button>(R.id.bPayForOlderDevices).setOnClickListener {
            performBuyClick()
        }

        findViewById<SlideToActView>(R.id.slideToPay).onSlideCompleteListener = object : SlideToActView.OnSlideCompleteListener {
            override fun onSlideComplete(view: SlideToActView) {
                performBuyClick()
            }
        }
        findViewById<View>(R.id.googlePayBtn).setOnClickListener {
            payWithGoogle()
        }
        updateSavedPaymentMethodViewState()
    }

    private fun updateSavedPaymentMethodViewState() {
        val paymentMethod = PaymentMethodManager.currentSavedPaymentMethodType(isGooglePayAvailable)
        handlePaymentMethodChange(paymentMethod)
    }

    /**
     * Both flags are reset first, so switching methods never leaves the previous choice active.
     * Only a saved card fills paymentMethod; a new card or any other type leaves it null, which
     * later sends performBuyClick to the card dialog.
     */
    private fun handlePaymentMethodChange(paymentMethod: PaymentMethodType) {
        isCurrentMethodGooglePay = false
        this.paymentMethod = null
        when (paymentMethod) {
            is PaymentMethodType.googlePay -> {
                isCurrentMethodGooglePay = true
            }
            is PaymentMethodType.savedCard -> {
                this.paymentMethod = paymentMethod.card
            }
            else -> Unit
        }
        findViewById<PaymentMethodView>(R.id.paymentMethodView).handlePaymentMethodChange(paymentMethod)
        hideOrDisplayBuyButton(true)
    }

    private fun showPaymentMethodDialog() {
        val dialog = PaymentMethodDialog(this)
        dialog.configure(isGooglePayAvailable, this)
        dialog.listener = this
        dialog.show()
    }

    /**
     * Choosing a new card starts the purchase straight away, and the chosen type is saved for the
     * next visit.
     */
    override fun onPaymentMethodChanged(paymentMethod: PaymentMethodType) {
        handlePaymentMethodChange(paymentMethod)
        if (paymentMethod is PaymentMethodType.newCard) {
            performBuyClick()
        }
        PaymentMethodManager.savePaymentMethodType(paymentMethod)
    }

    /**
     * Checks run in a fixed order: train seat, phone number, then payment. Each early exit either
     * hides the progress itself or leaves that to the dialog it opens.
     */
    private fun performBuyClick() {
        if (orderStateManager.shouldShowTrainSettings()) {
            showOrderOnTrainDialog(orderStateManager.selectedRestaurant!!)
            hidePaymentProgress()
            return
        }
        showPaymentProgress()
        val preferences = Preferences.getInstance(this)

        // Returns with progress still shown; the phone dialog's cancel callback hides it, and its
        // success callback runs this method again.
        if (preferences.getUser().getPhone() == null || preferences.getUser().getPhone().isNullOrEmpty()) {
            showPhoneNumberDialog()
            return
        }
        // A stored discount of exactly 0 skips the payment-method and time checks here and
        // requests the order id directly.
        if (Preferences.getInstance(this).getDiscount() == 0f) {
            requestOrderId()
        } else if (totalPrice() == 0.0 || paymentMethod != null) {
            val now = Calendar.getInstance()
            val averagePreptime = orderStateManager.order?.getRestaurant()?.averagePreptime ?: 0
            if (averagePreptime > 0) {
                now.add(Calendar.MINUTE, averagePreptime)
            }
            if (now.timeInMillis < (requestedTime?.timeInMillis ?: 0L)) {
                requestOrderId()
            } else {
                Toasts.showMsg(this, getString(R.string.picked_past_time))
                hidePaymentProgress()
            }
        } else {
            // A non-zero total with no payment method yet opens the card dialog to collect one.
            showPaymentCardDialog()
        }
    }

    private fun showPhoneNumberDialog() {
        val dialog = PhoneNumberDialog(this)
        dialog.listener = this
        dialog.show()
    }

    override fun onPhoneNumberDialogCanceled() {
        hidePaymentProgress()
    }

    override fun onPhoneNumberUpdatedSuccessFully() {
        performBuyClick()
    }

    /**
     * True only when Google Pay is both the chosen method and reported available.
     */
    fun isCurrentMethodGooglePay(): Boolean {
        return isCurrentMethodGooglePay && isGooglePayAvailable
    }

    /**
     * With show true, the spinner is hidden and the button that fits the method appears; with show
     * false, the spinner shows and the pay controls are hidden. The older-devices button is hidden
     * in both branches. resetSlider lets a completed slide be used again.
     */
    private fun hideOrDisplayBuyButton(show: Boolean) {
        if (show) {
            progressBar?.setVisibility(View.GONE)
        } else {
            progressBar?.setVisibility(View.VISIBLE)
        }
        if (isCurrentMethodGooglePay()) {
            findViewById<LinearLayout>(R.id.googlePayContainer).visibility = if (show) View.VISIBLE else View.GONE
            findViewById<Button>(R.id.bPayForOlderDevices).hide()
            findViewById<SlideToActView>(R.id.slideToPay).hide()
        } else {
            findViewById<Button>(R.id.bPayForOlderDevices).hide()
            findViewById<LinearLayout>(R.id.googlePayContainer).visibility = View.GONE
            findViewById<SlideToActView>(R.id.slideToPay)?.visibility = if (show) View.VISIBLE else View.GONE
            findViewById<SlideToActView>(R.id.slideToPay)?.resetSlider()
        }
    }

    /**
     * The Wallet environment follows the build's test flag. Stripe is created from the publishable
     * key that PaymentConfiguration holds after init. A JSON error while building the readiness
     * request is only logged.
     */
    private fun initStripe() {
        val environment = if (BuildConfigHelper.TEST_ENVIRONMENT) WalletConstants.ENVIRONMENT_TEST else WalletConstants.ENVIRONMENT_PRODUCTION

        paymentsClient = Wallet.getPaymentsClient(
                this,
                Wallet.WalletOptions.Builder().setEnvironment(environment).build())
        PaymentConfiguration.init(this, BuildConfigHelper.stripeKey)
        mStripe = Stripe(this, PaymentConfiguration.getInstance(this).publishableKey)

        try {
            isReadyToPay()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Asynchronous. Availability is taken from whether the task succeeded, and the saved method is
     * applied again so that a saved Google Pay choice can take effect once it is known.
     */
    private fun isReadyToPay() {
        val request = createIsReadyToPayRequest()
        paymentsClient!!.isReadyToPay(request)
                .addOnCompleteListener { task ->
                    try {
                        isGooglePayAvailable = task.isSuccessful
                        updateSavedPaymentMethodViewState()
                    } catch (e: Exception) {
                        Log.d("Error", e.message ?: "")
                    }
                }
    }

    /**
     * Uses the same auth methods and card networks as the card entry in createPaymentDataRequest.
     */
    private fun createIsReadyToPayRequest(): IsReadyToPayRequest {
        val allowedAuthMethods = JSONArray()
        allowedAuthMethods.put("PAN_ONLY")
        allowedAuthMethods.put("CRYPTOGRAM_3DS")
        val allowedCardNetworks = JSONArray()
        allowedCardNetworks.put("AMEX")
        allowedCardNetworks.put("DISCOVER")
        allowedCardNetworks.put("JCB")
        allowedCardNetworks.put("MASTERCARD")
        allowedCardNetworks.put("VISA")
        val isReadyToPayRequestJson = JSONObject()
        isReadyToPayRequestJson.put("allowedAuthMethods", allowedAuthMethods)
        isReadyToPayRequestJson.put("allowedCardNetworks", allowedCardNetworks)
        return IsReadyToPayRequest.fromJson(isReadyToPayRequestJson.toString())

    }

    /**
     * Progress stays visible while the dialog is open; onPaymentCardDialogDismissed decides what
     * happens next for each result.
     */
    private fun showPaymentCardDialog() {
        showPaymentProgress()
        val dialog = PaymentCardDialog(this)
        dialog.configure(isGooglePayAvailable)
        dialog.listener = this
        dialog.show()
    }

    /**
     * Three results are handled. None restores the buttons; GooglePay saves and switches the
     * method, then opens the Google Pay sheet; NewCard keeps the card and remember flag and starts
     * creating the payment method. Any Blurry overlay on the content root is removed whatever the
     * result.
     */
    override fun onPaymentCardDialogDismissed(result: AddNewPaymentMethodResult) {
        when (result) {
            is AddNewPaymentMethodResult.None -> {
                hidePaymentProgress()
            }
            is AddNewPaymentMethodResult.GooglePay -> {
                PaymentMethodManager.savePaymentMethodType(PaymentMethodType.googlePay)
                handlePaymentMethodChange(PaymentMethodType.googlePay)
                payWithGoogle()
            }
            is AddNewPaymentMethodResult.NewCard -> {
                shouldRememberCard = result.remember
                progressBar!!.visibility = View.VISIBLE
                card = result.card

                createConfirmPaymentIntentParams(null)
            }
        }
        (rootView as ViewGroup?)?.let { viewGroup ->
            Blurry.delete(viewGroup)
        }
    }

    /**
     * Without a payment method, Stripe params are built from the card and PaymentMethodCreation
     * runs in a coroutine, which needs card set from the NewCard path. With one, the existing id
     * is confirmed at once.
     */
    private fun createConfirmPaymentIntentParams(billingDetails: PaymentMethod.BillingDetails?) {
        if (paymentMethod == null) {
            val paymentMethodCreateParams = PaymentMethodCreateParams.create(card!!.toPaymentMethodParamsCard(), billingDetails)
            GlobalScope.launch { PaymentMethodCreation(this@OrderOverviewActivity, paymentMethodCreateParams).run() }
        } else {
            confirmPayment(this.paymentMethod!!.id!!)
        }
    }

    private fun updateDeliveryInfo() {
        if (orderStateManager.order != null) {
            findViewById<PickupMethodView>(R.id.pickupMethodView).updatePickUpMethodAndTime()
        }
    }

    /**
     * Converts the requested time to whole seconds, for example 1,000,500 ms becomes 1000. A time
     * already in the past shows a toast, moves to the first valid slot and stops. Otherwise
     * OrderResponseObserver handles the view model's response.
     */
    internal fun requestOrderId() {
        val requestedTimeInSeconds = if (requestedTime != null) requestedTime!!.timeInMillis / 1000 else null
        val now = Calendar.getInstance()
        if (requestedTime != null) {
            if (requestedTime!!.timeInMillis < now.timeInMillis) {
                Toast.makeText(this@OrderOverviewActivity, R.string.time_in_the_past, Toast.LENGTH_LONG).show()
                setValidRequestedTime()
                updateDeliveryInfo()
                hidePaymentProgress()
                return
            }
        }
        showPaymentProgress()
        viewModel.requestOrderId(requestedTimeInSeconds!!).observe(this, OrderResponseObserver(this))
    }

    fun getCovidDiscount() : Requests.Discount? {
        // The multiplier is turned into a whole percentage. 0.75 gives 25 and 0.5 gives 50, while
        // 1.0 gives 0 and no discount entry. Rounded, since 0.8 as a float gives 19.99...
        val discount = Math.round((1 - DependencyProvider.preferences().getDiscount()) * 100)
        if (discount > 0) {
            return Requests.Discount("covid", discount)
        }
        return null
    }

    /**
     * Returns a "coupon" discount only for a positive voucher discount; a missing voucher or zero
     * gives null.
     */
    fun getCouponDiscount() : Requests.Discount? {
        val discount = orderStateManager.voucher?.discount ?: 0
        if (discount > 0) {
            return Requests.Discount("coupon", discount)
        }
        return null
    }

    /**
     * Requires paymentMethod to be set. On success the intent is stored and then confirmed, in
     * that order, because confirmPayment reads the stored secret. On failure the error code is
     * shown and the pay controls return.
     */
    internal fun requestPaymentIntent(orderId: Int) {
        viewModel.requestPaymentIntent(orderId, paymentMethod!!).observe(this, Observer<ApiResponse<Responses.PaymentIntentResponse>> { response ->
            when (response) {
                is ApiSuccesResponse -> {
                    paymentIntentResponse = response.data
                    confirmPayment(paymentMethod!!.id!!)
                }
                else -> {
                    Toasts.errorToast(this@OrderOverviewActivity, response.code)
                    progressBar!!.visibility = View.GONE
                    hidePaymentProgress()
                }
            }
        })
    }

    /**
     * Builds confirm params from the intent's client secret and the app's return URL, and sets the
     * 3DS2 timeout to 5 before confirming. Stripe's result comes back through onActivityResult
     * with a request code other than the Google Pay one.
     */
    private fun confirmPayment(paymentMethodId: String) {
        val clientSecret = paymentIntentResponse!!.secret
        val params = ConfirmPaymentIntentParams.createWithPaymentMethodId(paymentMethodId, clientSecret, "eatster://post-authentication-return-url")
        PaymentAuthConfig.init(PaymentAuthConfig.Builder().set3ds2Config(PaymentAuthConfig.Stripe3ds2Config.Builder().setTimeout(5).build()).build())

        mStripe!!.confirmPayment(this, params)
    }

    /**
     * The same train-seat check as performBuyClick comes first. resolveTask opens the Google Pay
     * sheet, whose result arrives in onActivityResult under LOAD_PAYMENT_DATA_REQUEST_CODE. Any
     * exception shows a toast and restores the buttons.
     */
    private fun payWithGoogle() {
        if (orderStateManager.shouldShowTrainSettings()) {
            showOrderOnTrainDialog(orderStateManager.selectedRestaurant!!)
            hidePaymentProgress()
            return
        }
        try {
            showPaymentProgress()
            AutoResolveHelper.resolveTask(
                    paymentsClient!!.loadPaymentData(createPaymentDataRequest()), this, LOAD_PAYMENT_DATA_REQUEST_CODE)
        } catch (e: Exception) {
            Log.d("OrderOverviewActivity", e.message ?: "")
            Toast.makeText(this, getString(R.string.payment_unsuccessful) + "with error: " + e.message, Toast.LENGTH_LONG).show()
            hideOrDisplayBuyButton(true)
        }
    }

    /**
     * The tokenization spec comes from Stripe's GooglePayConfig, so the returned token can be
     * turned into a Stripe payment method. The currency and merchant name come from
     * orderStateManager.
     */
    private fun createPaymentDataRequest(): PaymentDataRequest {
        val config = GooglePayConfig(this)
        val tokenizationSpecification = config.tokenizationSpecification

        val cardPaymentMethod = JSONObject()
                .put("type", "CARD")
                .put(
                        "parameters",
                        JSONObject()
                                .put("allowedAuthMethods", JSONArray()
                                        .put("PAN_ONLY")
                                        .put("CRYPTOGRAM_3DS"))
                                .put("allowedCardNetworks",
                                        JSONArray()
                                                .put("AMEX")
                                                .put("DISCOVER")
                                                .put("JCB")
                                                .put("MASTERCARD")
                                                .put("VISA")))
                .put("tokenizationSpecification", tokenizationSpecification)

        // Rounded to two decimals
        val price = 100.0 * totalPrice()
        // Example: a total of 12.345 gives 1234.5, rounds to 1235 and becomes 12.35, sent as
        // "12.35"; a total of 10 is sent as "10.0".
        val roundedPrice = Math.round(price) / 100.0
        val roundedPriceString = roundedPrice.toString()
        val paymentDataRequest = JSONObject()
                .put("apiVersion", 2)
                .put("apiVersionMinor", 0)
                .put("allowedPaymentMethods",
                        JSONArray().put(cardPaymentMethod))
                .put("transactionInfo", JSONObject()
                        .put("totalPrice", roundedPriceString)
                        .put("totalPriceStatus", "FINAL")
                        .put("currencyCode", orderStateManager.currencyCode()))
                .put("merchantInfo",
                        JSONObject().put("merchantName", orderStateManager.restaurantName()))
                .put("emailRequired", true)

        return PaymentDataRequest.fromJson(paymentDataRequest.toString())
    }


    /**
     * Restores the pay controls and hides the spinner.
     */
    internal fun hidePaymentProgress() {
        hideOrDisplayBuyButton(true)
    }

    /**
     * Shows the spinner and hides the pay controls while a payment step is running.
     */
    private fun showPaymentProgress() {
        hideOrDisplayBuyButton(false)
    }

    /**
     * Request code 53 is the Google Pay sheet; every other code is passed to Stripe as a payment
     * result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            LOAD_PAYMENT_DATA_REQUEST_CODE -> when (resultCode) {
                Activity.RESULT_OK -> {
                    // RESULT_OK with no data intent does nothing, so the spinner stays visible.
                    if (data != null) {
                        try {
                            onGooglePayResult(data)
                        } catch (e: JSONException) {
                            Toast.makeText(this, getString(R.string.payment_unsuccessful) + "with error: " + e.message, Toast.LENGTH_LONG).show()
                            e.printStackTrace()
                            hidePaymentProgress()
                        }
                    }
                }
                Activity.RESULT_CANCELED -> {
                    Log.d("OrderOverviewActivity", "Google pay RESULT_CANCELED")
                    hidePaymentProgress()
                }
                AutoResolveHelper.RESULT_ERROR -> {
                    val status = AutoResolveHelper.getStatusFromIntent(data)
                    Log.d("OrderOverviewActivity", "Google pay RESULT_ERROR: code: ${status?.statusCode}, " +
                            "msg: ${status?.statusMessage}")
                    hidePaymentProgress()
                }
                else -> {
                    hidePaymentProgress()
                }
            }
            else -> {
                // Falls back to -1 when there is no order, and that value is still sent to
                // paymentCancelled.
                val orderId = orderStateManager.order?.id ?: -1
                mStripe!!.onPaymentResult(requestCode, data, object : ApiResultCallback<PaymentIntentResult> {
                    override fun onSuccess(result: PaymentIntentResult) {
                        val paymentIntent = result.intent
                        when (val status = paymentIntent.status) {
                            StripeIntent.Status.Succeeded -> {
                                // Success saves the card as the preferred method only when the
                                // user asked to remember it, then opens the summary.
                                if (paymentMethod != null && shouldRememberCard) {
                                    PaymentMethodManager.savePaymentMethodType(PaymentMethodType.savedCard(paymentMethod!!))
                                }
                                showOrderSummary()
                            }
                            // After a cancelled intent, the server is told and the stored payment
                            // method is removed and cleared, so the next attempt creates a new
                            // one.
                            StripeIntent.Status.Canceled -> {
                                Toast.makeText(this@OrderOverviewActivity, getString(R.string.payment_cancelled) + "with code " + status, Toast.LENGTH_LONG).show()
                                paymentCancelled(orderId)
                                if (paymentMethod != null) {
                                    Preferences.getInstance(this@OrderOverviewActivity).removePaymentMethod(paymentMethod!!.id)
                                    paymentMethod = null
                                }
                            }
                            else -> {
                                Toast.makeText(this@OrderOverviewActivity, getString(R.string.payment_unsuccessful) + "with code " + status, Toast.LENGTH_LONG).show()
                                paymentCancelled(orderId)
                                if (paymentMethod != null) {
                                    Preferences.getInstance(this@OrderOverviewActivity).removePaymentMethod(paymentMethod!!.id)
                                    paymentMethod = null
                                }
                            }
                        }
                        Log.d("Stripe ", paymentIntent.status.toString())

                    }

                    override fun onError(e: Exception) {
                        // Matches the exact Stripe message text; any other wording falls through
                        // to the generic toast.
                        if ("Your card's security code is incorrect." == e.message) {
                            showCVCDialog()
                        } else {
                            Toast.makeText(this@OrderOverviewActivity, getString(R.string.payment_unsuccessful) + " with code " + e.message, Toast.LENGTH_LONG).show()
                        }
                        // Every error, including a wrong CVC, cancels the order on the server and
                        // drops the payment method.
                        paymentCancelled(orderId)
                        if (paymentMethod != null) {
                            Preferences.getInstance(this@OrderOverviewActivity).removePaymentMethod(paymentMethod!!.id)
                            paymentMethod = null
                        }
                    }
                })

            }
        }

    }

    /**
     * Saves review info with the requested time, or the current time when none is set, then opens
     * the summary above a cleared back stack. The finished event and finish run even when there is
     * no order.
     */
    internal fun showOrderSummary() {
        EA.logEvent("orderWasSuccessFull")
        if (orderStateManager.order != null) {
            val order : Order = orderStateManager.order!!
            DependencyProvider.orderReviewManager().saveOrderInfo(
                    OrderReviewInfo(order.id, order.getRestaurant()!!.name, orderStateManager.requestedTime?.timeInMillis?.let { Date(it) } ?: Date())
            )
            val intent = Intent(this, OrderSummaryActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("flow_name", flowName)
            OrderSummaryActivity.updateIntent(intent, order.id, false, order.getRestaurant()?.hasLoyaltyProgram() ?: false)
            startActivity(intent)
        }
        EventBus.getDefault().post(OrderFinishedEvent())
        finish()
    }

    private fun showCVCDialog() {
        AlertDialog.Builder(this)
                .setTitle(R.string.dialog_invalid_cvc_title)
                .setMessage(R.string.dialog_invalid_cvc_text)
                .setPositiveButton(getString(R.string.ok), null)
                .show()
    }

    /**
     * Turns the Google Pay JSON into Stripe params, creates a payment method from it, and on
     * success stores it and requests the order id. A null payment data or a null Stripe instance
     * does nothing.
     */
    private fun onGooglePayResult(data: Intent) {
        val paymentData = PaymentData.getFromIntent(data)
        if (paymentData != null) {

            val params = PaymentMethodCreateParams.createFromGooglePay(JSONObject(paymentData.toJson()))
            val stripe = mStripe
            if (stripe != null) {
                stripe.createPaymentMethod(params, null, null, object : ApiResultCallback<PaymentMethod> {
                    override fun onError(e: Exception) {
                        Toast.makeText(this@OrderOverviewActivity, getString(R.string.payment_unsuccessful) + "with error: " + e.message, Toast.LENGTH_LONG).show()
                    }

                    override fun onSuccess(result: PaymentMethod) {
                        paymentMethod = result
                        requestOrderId()
                    }

                })
            }
        }
    }

    /**
     * Logs the cancel event and tells the server. Progress is hidden on an API error, or on a
     * response whose status is exactly "success".
     */
    private fun paymentCancelled(orderId: Int) {
        EA.logEvent("orderWasCanceled")
        RxHelper.observeStringStatus(DependencyProvider.apiService().paymentCancelled(orderId))
                .subscribe(object : SimpleObserver<ApiSimpleSuccesResponse>() {
                    override fun onApiException(e: ApiException) {
                        Toasts.errorToast(this@OrderOverviewActivity, e.errorCode)
                        hidePaymentProgress()
                    }

                    override fun onNext(status: ApiSimpleSuccesResponse) {
                        if ("success" == status.status) {
                            hidePaymentProgress()
                        }
                    }
                })
    }

    override fun hasGift(): Boolean {
        return orderStateManager.hasGift()
    }

    override fun isGiftAddedToOrder(): Boolean {
        return orderStateManager.isGiftAddedToOrder()
    }

    /**
     * Flips the gift in the state manager first, so the reloaded receipt shows the new state.
     */
    override fun toggleGiftAddedToOrder() {
        orderStateManager.toggleGiftAddedToOrder()
        updateGiftReceiptItemState()
    }

    private fun updateGiftReceiptItemState() {
        reloadReceiptList()
    }

    /**
     * A voucher is applied only when its quantity is positive; otherwise the out-of-stock message
     * is shown and the current voucher is left unchanged.
     */
    override fun addRedeemCode(voucher: Voucher) {
        if (voucher.quantity > 0) {
            orderStateManager.voucher = voucher
            findViewById<VoucherView>(R.id.voucherView).configureVoucherState(voucher)
            updateRedeemReceiptItemState()
            voucher.maxDiscount?.let {
                // The dialog shows only when the applied coupon value equals maxDiscount within
                // 1e-6. For example, an applied 10.0 against a maximum of 10 shows it, while 9.5
                // does not.
                if (abs((orderStateManager.order?.getAppliedCouponValue() ?: 0.0) - it) < 1e-6) {
                    AlertDialog.Builder(this)
                            .setTitle(R.string.dialog_voucher_max_discount_reached_title)
                            .setMessage(getString(R.string.dialog_voucher_max_discount_reached_text, voucher.maxDiscount, orderStateManager.selectedRestaurant?.currency ?: ""))
                            .setPositiveButton(getString(R.string.ok), null)
                            .show()
                }
            }
        } else {
            Toasts.showMsg(this, getString(R.string.redeem_code_out_of_stock))
        }
    }

    /**
     * Clears the voucher in state and in the view, then reloads the receipt so the discount line
     * disappears.
     */
    override fun deleteRedeemCode() {
        orderStateManager.voucher = null
        findViewById<VoucherView>(R.id.voucherView).configureVoucherState(null)
        updateRedeemReceiptItemState()
    }

    private fun updateRedeemReceiptItemState() {
        reloadReceiptList()
    }

    /**
     * Sets the tip to DEFAULT_TIP percent of the total when on and to 0 when off, then redraws the
     * tip view and the receipt.
     */
    private fun refreshOrderInfo(changeTip: Boolean) {
        orderStateManager.order?.tip = if (changeTip) calculateTip(OrderOverviewActivity.DEFAULT_TIP) else 0.0
        orderStateManager.order?.isTipAdded = changeTip
        findViewById<TipView>(R.id.tipView).configureTipState(changeTip)
        reloadReceiptList()
    }

    fun totalPrice() : Double {
        return viewModel.totalPrice()
    }

    /**
     * Rounds to cents. For example, a total of 23.47 at 5% gives 1.1735, which becomes 117.35
     * cents, rounds to 117 and returns 1.17.
     */
    private fun calculateTip(percentage: Double): Double {
        return Math.round(totalPrice() * (percentage / 100) * 100.0) / 100.0
    }


    /**
     * Starts a timer on every resume. A missing active order clears the stored order and closes
     * the screen.
     */
    override fun onResume() {
        super.onResume()
        timer()?.start()
        if (!orderStateManager.hasActiveOrder()) {
            orderStateManager.order = null
            finish()
        }
    }

    /**
     * Restaurants with a train get the seat dialog instead. Otherwise the pickup dialog opens only
     * when the manager allows it, seeded with the current time or 0.
     */
    private fun showTakeawayDialog() {
        val restaurant = orderStateManager.selectedRestaurant
        if (restaurant != null && restaurant.hasTrain()) {
            showOrderOnTrainDialog(restaurant)
            return
        }
        if (!orderStateManager.shouldShowPickupMethodAndTimesettings()) return
        val dialog = PickupOptionAndTimeDialog()
        dialog.lastSavedTime = requestedTime?.timeInMillis ?: 0L
        dialog.listener = this
        dialog.show(supportFragmentManager, "test")
    }

    /**
     * Prefilled with the wagon and place already stored, so the user edits the current choice.
     */
    private fun showOrderOnTrainDialog(restaurant: Restaurant) {
        val trainDialog = OrderOnTrainDialog(this)
        trainDialog.selectedPlaceNumber = orderStateManager.placeNumber()
        trainDialog.selectedVagonNumber = orderStateManager.vagonNumber()
        trainDialog.restaurantId = restaurant.id
        trainDialog.selectedRestaurant = restaurant
        trainDialog.listener = this
        trainDialog.show()
    }

    /**
     * Stores place and wagon, then refreshes the pickup view to show them.
     */
    override fun didSelect(restaurant: Restaurant, vagonNumber: Int, placeNumber: Int) {
        orderStateManager.setPlaceNumber(placeNumber)
        orderStateManager.setVagonNumber(vagonNumber)
        findViewById<PickupMethodView>(R.id.pickupMethodView).updatePickUpMethodAndTime()
    }

    /**
     * The pair's first value is epoch milliseconds for the chosen slot.
     */
    override fun updatePickupAndTimeOption(timeOption: Pair<Long, String>) {
        val c = Calendar.getInstance()
        c.timeInMillis = timeOption.first
        requestedTime = c
        updateDeliveryInfo()
    }

    /**
     * Home closes the screen, and the item is still passed to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * No copy is kept in the activity; reads and writes go straight to orderStateManager, so the
     * value is shared with anything else that reads the manager.
     */
    private var requestedTime : Calendar?
        get() { return orderStateManager.requestedTime }
        set(value) {orderStateManager.requestedTime = value}

    companion object {

        private val TAG = "OrderOverviewActivity"

        /**
         * Marks results from the Google Pay sheet; onActivityResult treats any other code as a
         * Stripe payment result.
         */
        private val LOAD_PAYMENT_DATA_REQUEST_CODE = 53

        /**
         * Tip percentage applied by refreshOrderInfo when the tip is switched on.
         */
        private val DEFAULT_TIP = 5.0
    }
}
