/*
 * Shows the summary of one order, either as a just-paid order or as an entry from order history,
 * depending on an intent flag. onCreate reads the order id, flags and an optional JSON-encoded
 * order from the intent, then observes a view model that is built from those values. Each Success
 * state stores the order and fills the screen through init. init sets up navigation, buttons and
 * the itemised list, then either the history details or the fresh-order details. An Error or a
 * failed fetch that arrives before anything else shows a blocking dialog that closes the screen; a
 * later one only shows a toast. Extra list rows for round-up, tip, voucher and covid discount are
 * built as IOrderItem objects and appended after the ordered items.
 */
package com.zallevio.eatsters.common.activities.order_summary

import com.zallevio.eatsters.common.model.order_history.OrderHistory
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ShareCompat
import androidx.lifecycle.Observer
import com.zallevio.eatsters.common.DependencyProvider
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.activities.BaseActivity
import com.zallevio.eatsters.common.activities.meal_customization.MealCustomizationActivity
import com.zallevio.eatsters.common.activities.order_tracking.OrderTrackingActivity
import com.zallevio.eatsters.common.analitics.EA
import com.zallevio.eatsters.common.fragments.restaurants.LocationProvider
import com.zallevio.eatsters.common.helpers.LinkHelper
import com.zallevio.eatsters.common.managers.order_state_manager.OrderStateManager
import com.zallevio.eatsters.common.model.IOrderItem
import com.zallevio.eatsters.common.model.ISideDish
import com.zallevio.eatsters.common.model.asOrderReviewInfo
import com.zallevio.eatsters.common.model.roundUp
import com.zallevio.eatsters.common.model.tipValue
import com.zallevio.eatsters.common.util.Constants
import com.zallevio.eatsters.common.util.Preferences
import com.zallevio.eatsters.common.util.TextUtils
import com.zallevio.eatsters.common.util.hide
import com.zallevio.eatsters.common.util.showHide
import com.zallevio.eatsters.common.view.OverlayLoading
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale.getDefault
import kotlin.math.floor
import kotlin.math.min

/**
 * Sums amount times price over every history item and over each of its side dishes. For example,
 * one item of 2 × 5.0 with one side of 1 × 1.0 gives 11.0.
 */
fun OrderHistory.calculatedTotal(): Double {
    var calculated = 0.0

    orderHistoryItems.forEach { item ->
        calculated += item.price * item.amount
        item.getSideDishes().forEach { side ->
            calculated += side.price * side.amount
        }
    }

    return calculated
}

class OrderSummaryActivity : BaseActivity() {

    companion object {
        /**
         * Intent extra keys; updateIntent writes them and onCreate reads them back, so both must
         * use these same constants.
         */
        const val ORDER_ID_KEY = "ORDER_ID_KEY"
        const val IS_ORDER_HIISTORY = "IS_ORDER_HIISTORY"
        const val IS_KIOSK_ORDER = "IS_KIOSK_ORDER"
        const val SHOW_REWARD_POINTS = "SHOW_REWARD_POINTS"

        fun updateIntent(
            intent: Intent,
            orderId: Int,
            isHistory: Boolean,
            showRewardPoint: Boolean = false,
        ) {
            // Forwards to the full overload with the kiosk flag set to false.
            updateIntent(intent, orderId, isHistory, showRewardPoint, false)
        }

        fun updateIntent(
            intent: Intent,
            orderId: Int,
            isHistory: Boolean,
            showRewardPoint: Boolean = false,
            isKioskOrder: Boolean = false,
        ) {
            // Writes the order id and the three flags under the keys that onCreate reads.
            with(intent) {
                putExtra(ORDER_ID_KEY, orderId)
                putExtra(IS_ORDER_HIISTORY, isHistory)
                putExtra(IS_ORDER_HIISTORY, isHistory)
                putExtra(SHOW_REWARD_POINTS, showRewardPoint)
                putExtra(IS_KIOSK_ORDER, isKioskOrder)
            }
        }
    }

    var orderId: Int = 0
    /**
     * Chooses between the history layout and the fresh-order layout in init, and decides whether
     * the close menu appears.
     */
    private var isHistory: Boolean = false
    /**
     * Set only from the intent; the loyalty-points line is shown only when this is true.
     */
    private var showRewardsPoints = false
    private var isKioskOrder = false

    /**
     * Remembers whether the expand button last expanded all groups; it drives both the toggle and
     * the rotation of the arrow.
     */
    internal var isExpanded = false
    internal var orderHistory: OrderHistory? = null
    /**
     * True until the first Success, Error or failed fetch; it decides between the closing dialog
     * and a toast.
     */
    private var isFirstLoad: Boolean = true

    /**
     * The view model is created lazily on first access, which happens in startObserving. By then
     * onCreate has already read orderId, orderHistory and isKioskOrder, so those reads must stay
     * before the startObserving call.
     */
    private val viewModel: OrderSummaryViewModel by viewModels(
        factoryProducer = { OrderSummaryViewModelFactory(orderId, orderHistory, isKioskOrder) })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_order_summary)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        title = ""

        orderId = intent.getIntExtra(ORDER_ID_KEY, 0)
        // A missing history flag defaults to true, so an intent without it is shown as a history
        // entry.
        isHistory = intent.getBooleanExtra(IS_ORDER_HIISTORY, true)
        showRewardsPoints = intent.getBooleanExtra(SHOW_REWARD_POINTS, false)
        isKioskOrder = intent.getBooleanExtra(IS_KIOSK_ORDER, false)
        // A missing OrderHistory extra gives null, and the view model then fetches the order by
        // id; a present one is shown without fetching.
        orderHistory = Gson().fromJson(intent.getStringExtra("OrderHistory"), OrderHistory::class.java)

        // Opening a fresh, non-history summary marks the order as paid in the shared order state
        // manager.
        if (!isHistory) {
            OrderStateManager.shared.orderPaid = true
        }

        startObserving()

        //Logging
        EA.screenView("orderDetails", flowName)
    }

    private fun startObserving() {
        // Every Success runs init again, which sets the texts and listeners again on the same
        // views.
        viewModel.viewState().observe(this, Observer { state ->
            when (state) {
                is OrderSummaryViewState.Loading -> {
                    showLoading()
                }

                is OrderSummaryViewState.Success -> {
                    isFirstLoad = false
                    orderHistory = state.order
                    init()
                    hideLoading()
                }

                is OrderSummaryViewState.Error -> {
                    hideLoading()
                    if (isFirstLoad) {
                        isFirstLoad = false
                        // The dialog cannot be cancelled, so the user leaves only through its
                        // button, which finishes the activity.
                        showInvalidOrderDialog()
                    } else {
                        Toast.makeText(this, state.error, Toast.LENGTH_SHORT).show()
                    }
                }

                is OrderSummaryViewState.FailedToFetchError -> {
                    hideLoading()
                    if (isFirstLoad) {
                        isFirstLoad = false
                        showInvalidOrderDialog()
                    } else {
                        Toast.makeText(
                            this,
                            getString(R.string.failed_to_fetch_order),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        })
    }

    private fun showLoading() {
        findViewById<OverlayLoading>(R.id.loading)?.showLoading()
    }

    private fun hideLoading() {
        findViewById<OverlayLoading>(R.id.loading)?.hideLoading()
    }

    private fun showInvalidOrderDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.order_history_fetch_failed_title)
            .setMessage(R.string.order_history_fetch_failed_text)
            .setPositiveButton(getString(R.string.ok)) { _, _ -> finish() }
            .setCancelable(false)
            .show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Only fresh orders get the close menu; history screens use the up arrow enabled in
        // initOrderHistory.
        if (!isHistory) {
            menuInflater.inflate(R.menu.menu_close, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every menu item, including the up arrow, acts as back.
        onBackPressed()
        return super.onOptionsItemSelected(item)
    }

    /**
     * The common sections are set up first, and then the branch adjusts their visibility. For a
     * fresh order, the order is also saved as review info before its details are filled. The
     * content container is made visible only after all of this.
     */
    private fun init() {
        initNavigation()
        initViews()
        initOrderListExpandableList()

        if (isHistory) {
            initOrderHistory()
        } else {
            orderHistory?.let {
                DependencyProvider.orderReviewManager().saveOrderInfo(it.asOrderReviewInfo())
            }
            initOrder()
        }

        findViewById<LinearLayout>(R.id.llContent).visibility = View.VISIBLE
    }

    private fun initViews() {
        // Opens order tracking for the same order id and kiosk flag that this screen was started
        // with.
        findViewById<Button>(R.id.bTrackOrder).setOnClickListener {
            startActivity(
                Intent(this, OrderTrackingActivity::class.java)
                    .putExtra(ORDER_ID_KEY, orderId)
                    .putExtra(IS_KIOSK_ORDER, isKioskOrder)
            )
        }

        findViewById<View>(R.id.tvOrderCancel).setOnClickListener { showCancelDialog() }

        findViewById<RelativeLayout>(R.id.rlInviteFriend).setOnClickListener {
            // Shares the text that configureInvite wrote into the invite label, rather than
            // rebuilding the link.
            val inviteUrl = findViewById<TextView>(R.id.tvInviteFriend).text.toString()

            shareInviteUrl(inviteUrl)
        }
    }

    private fun shareInviteUrl(inviteUrl: String) {
        ShareCompat.IntentBuilder.from(this)
            .setType("text/plain")
            .setChooserTitle("Send Invite")
            .setText(inviteUrl)
            .startChooser()
    }

    /**
     * Fills the fresh-order layout: payment confirmation, the tip note when a tip was included,
     * the total, optional loyalty points, the disclaimer and the invite block. Does nothing when
     * no order is loaded.
     */
    private fun initOrder() {
        orderHistory?.let {
            findViewById<View>(R.id.llPaymentInfo).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvPaymentWasSuccessful)
                .text = Html.fromHtml(getString(R.string.payment_was_successful))
            findViewById<View>(R.id.tvWithTip).visibility =
                if (it.includedTip > 0) View.VISIBLE else View.GONE

            // Table orders hide the pickup disclaimer.
            if (it.tableNumber != null) {
                findViewById<View>(R.id.tvDisclaimerText).visibility = View.GONE
                findViewById<View>(R.id.tvDisclaimerTitle).visibility = View.GONE
            }

            findViewById<TextView>(R.id.tvTotalPrice).text =
                getString(R.string.meal_price, it.total, it.restaurant.currency)

            if (showRewardsPoints && it.getotalPiceWithRefaund() >= Constants.REWARD_POINT_THRESHOLD) {
                // Points are awarded per whole threshold of getotalPiceWithRefaund; with a
                // threshold of 10, a value of 25.0 gives floor(2.5) = 2 points. Below the
                // threshold the label stays hidden.
                val loyaltyPoints = floor(it.getotalPiceWithRefaund() / Constants.REWARD_POINT_THRESHOLD).toInt()

                findViewById<TextView>(R.id.tvLoyaltyPointsAdded).apply {
                    text = resources.getQuantityString(
                        R.plurals.loyalty_points_added,
                        loyaltyPoints,
                        loyaltyPoints
                    )
                    visibility = View.VISIBLE
                }
            }

            // Fresh orders use the current time as the start of the festival cutoff, whereas
            // history entries use the creation time.
            setUpDisclaimer(
                it.restaurant.todayClosingAt,
                System.currentTimeMillis(),
                it.restaurant.isFestivalMode
            )

            configureInvite(it)
        }
    }

    private fun configureInvite(order: OrderHistory) {
        // Builds the link from the invite code, or from an empty code when none is set. The invite
        // block and its label follow isActive through showHide.
        findViewById<TextView>(R.id.tvInviteFriend).text =
            LinkHelper.inviteUrlWith(order.inviteCode ?: "")
        val active = order.isActive()
        findViewById<LinearLayout>(R.id.inviteFriendContainer).showHide(active)
        findViewById<TextView>(R.id.inviteLabel).showHide(active)
    }

    private fun initOrderHistory() {
        orderHistory?.let { order ->
            if (!order.number.isNullOrBlank()) {
                title = getString(R.string.title_order, order.number)
            }
        }
        // The !! relies on onCreate having installed the toolbar. This method is reached only with
        // isHistory true, so the up arrow is always enabled here.
        supportActionBar!!.setDisplayHomeAsUpEnabled(isHistory)
        if (isHistory) {
            invalidateOptionsMenu()
        }
        orderHistory?.let { order ->
            findViewById<TextView>(R.id.tvTotalPrice).text =
                getString(R.string.meal_price, order.total, order.currency)

            findViewById<View>(R.id.llPaymentInfo).visibility = View.GONE
            findViewById<View>(R.id.tvWithTip).visibility =
                if (order.includedTip > 0) View.VISIBLE else View.GONE

            // Finished orders lose the cancel link and gain a date line and a reorder button. The
            // reorder button passes this order as JSON to MealCustomizationActivity under the same
            // key that onCreate reads, then closes this screen.
            if (!order.isActive()) {
                findViewById<View>(R.id.tvOrderCancel).visibility = View.GONE
                findViewById<TextView>(R.id.tvDate).apply {
                    visibility = View.VISIBLE
                    text = SimpleDateFormat(
                        "dd.MM.yyyy - HH:mm",
                        getDefault()
                    ).format(order.updatedAt)
                }

                findViewById<TextView>(R.id.tvOrderAgain).apply {
                    visibility = View.VISIBLE
                    setOnClickListener {
                        startActivity(
                            Intent(this@OrderSummaryActivity, MealCustomizationActivity::class.java)
                                .putExtra("OrderHistory", Gson().toJson(order))
                        )
                        finish()
                    }
                }
            }

            findViewById<Button>(R.id.bTrackOrder).visibility =
                if (order.isActive()) View.VISIBLE else View.GONE

            val tvPrepTime = findViewById<TextView>(R.id.tvPrepTime).apply {
                // The prep-time line is visible only for finished orders; for active ones it stays
                // hidden, although its text is still set below.
                visibility = if (order.isActive()) View.GONE else View.VISIBLE
            }

            val statusInfo = order.getStatusInfoString()

            // The branches are tried in order: an active table order, a pending reservation with
            // booked seats, an active leftover order, and otherwise the plain status text.
            when {
                order.isActive() && order.tableNumber != null -> {
                    tvPrepTime.text = getString(R.string.order_suc_qr_table, order.tableNumber)
                    findViewById<View>(R.id.tvDisclaimerText).visibility = View.GONE
                    findViewById<View>(R.id.tvDisclaimerTitle).visibility = View.GONE
                }

                statusInfo == R.string.order_info_waiting_for_restaurant_answer
                        && order.bookedSeats != null -> {
                    tvPrepTime.text = getString(R.string.order_suc_reserved_seats)
                }

                order.isActive() && order.isLeftoverOrder() -> {
                    tvPrepTime.text = getString(R.string.order_suc_leftover)
                }

                else -> {
                    // The preparing status inserts the ready time as HH:mm. The cancelled status
                    // turns both this line and the total bright red before showing its text.
                    tvPrepTime.text = statusInfo.let { info ->
                        if (info == R.string.order_info_preparing) {
                            getString(info, SimpleDateFormat("HH:mm", getDefault()).format(order.getReadyAt()))
                        } else {
                            if (info == R.string.order_info_canceled) {
                                val color = resources.getColor(R.color.brightRed)
                                tvPrepTime.setTextColor(color)
                                findViewById<TextView>(R.id.tvTotalPrice).setTextColor(color)
                            }
                            getString(info)
                        }
                    }

                    // A closing time of 0, or an inactive order, hides the disclaimer, although
                    // setUpDisclaimer below still writes its text.
                    if (order.restaurantClosedAt == 0L || !order.isActive()) {
                        findViewById<View>(R.id.tvDisclaimerText).visibility = View.GONE
                        findViewById<View>(R.id.tvDisclaimerTitle).visibility = View.GONE
                    }
                }
            }

            // Uses the order's creation time as the start of the festival cutoff.
            setUpDisclaimer(order.restaurantClosedAt, order.getCreatedAtInt(), order.isFestivalMode)

            // A positive refund shows the refund block with the amount as a negative price.
            if (order.refundedAmount > 0.0) {
                findViewById<TextView>(R.id.tvRefundedPrice).text = getString(
                    R.string.price_minus,
                    order.refundedAmount,
                    order.currency
                )
                findViewById<View>(R.id.llRefund).visibility = View.VISIBLE
                // For a cancelled order the refund block stays, but its price row is hidden.
                if (statusInfo == R.string.order_info_canceled)
                    findViewById<View>(R.id.llRefundPrice).visibility = View.GONE
                // A null or empty reason keeps the message link hidden; otherwise tapping the link
                // opens the reason in a dialog.
                if (order.refundedReason != null && order.refundedReason != "") {
                    val tvRestaurantRefundMessage =
                        findViewById<TextView>(R.id.tvRestaurantRefundMessage).apply {
                            visibility = View.VISIBLE
                        }
                    tvRestaurantRefundMessage.setOnClickListener {
                        showRestaurantRefundMessageDialog(order.refundedReason)
                    }
                }
            }

            findViewById<TextView>(R.id.tvInviteFriend).text =
                LinkHelper.inviteUrlWith(order.inviteCode ?: "")
            configureInvite(order)
        }
    }

    /**
     * Shows the refund reason in a dialog with no title and a transparent background; tapping
     * outside the dialog or pressing close dismisses it.
     */
    internal fun showRestaurantRefundMessageDialog(restaurantMessage: String?) {
        val dialog = Dialog(this).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_restaurant_refund_message)
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setCanceledOnTouchOutside(true)
        }

        dialog.findViewById<TextView>(R.id.tvText).text = restaurantMessage

        dialog.findViewById<View>(R.id.bClose).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * The cutoff is the closing time, except in festival mode, where it is the earlier of one hour
     * after createdAt and the closing time. For example, created at 18:30 with closing at 22:00
     * gives 19:30. The cutoff is formatted as HH:mm in the default time zone and inserted into the
     * disclaimer HTML.
     */
    private fun setUpDisclaimer(closingTimeLong: Long, createdAt: Long, isFestivalMode: Boolean) {
        val c = Calendar.getInstance()
        var cutoffTime = closingTimeLong
        if (isFestivalMode) {
            cutoffTime = min(createdAt + 1 * 60 * 60 * 1000, closingTimeLong)
        }
        c.timeInMillis = cutoffTime
        findViewById<TextView>(R.id.tvDisclaimerText).text =
            Html.fromHtml(
                getString(
                    R.string.disclaimer_text, String.format(
                        getDefault(),
                        "%02d:%02d", c.get(Calendar.HOUR_OF_DAY),
                        c.get(Calendar.MINUTE)
                    )
                )
            )
    }

    /**
     * The ordered items come first, followed by round-up, tip, voucher and covid rows, each added
     * only when its getter returns non-null. All rows share the order's currency.
     */
    private fun initOrderListExpandableList() {
        orderHistory?.let { order ->
            val items = mutableListOf<IOrderItem>().apply {
                addAll(order.orderHistoryItems)
                getRoundUpItem()?.let(::add)
                getTipItem()?.let(::add)
                getVoucherItem()?.let(::add)
                getCovidItem()?.let(::add)
            }

            val currency = order.currency

            val elvOrderItemList = findViewById<ExpandableListView>(R.id.elvOrderItemList)
            val adapter = OrderListExpandableListAdapter(this, items, currency)
            elvOrderItemList.setAdapter(adapter)

            val ibExpand = findViewById<ImageButton>(R.id.ibExpand)
            // Expands or collapses every group at once. Collapsed groups show prices that include
            // their side dishes, while expanded groups show the meal price alone. The arrow is
            // turned 180 degrees while the groups are expanded.
            ibExpand.setOnClickListener {
                if (isExpanded) {
                    val count = adapter.groupCount
                    for (i in 0 until count) {
                        elvOrderItemList.collapseGroup(i)
                    }
                } else {
                    val count = adapter.groupCount
                    for (i in 0 until count) {
                        elvOrderItemList.expandGroup(i, true)
                    }
                }
                isExpanded = !isExpanded
                ibExpand.rotation = if (isExpanded) 180.0f else 0.0f
            }
        }
    }

    /**
     * Returns null when there is no order or the round-up is zero or less. Otherwise it returns a
     * one-unit row with no side dishes, priced at the round-up.
     */
    private fun getRoundUpItem(): IOrderItem? = orderHistory?.let { order ->

        if (order.roundUp() <= 0) return null

        object : IOrderItem {
            override fun getId(): Int = -1
            override fun getPrice(): Double = order.roundUp()
            override fun getMealPriceWithItsSideDishes(): Double = order.roundUp()
            override fun getCheckedDishes(): List<ISideDish> = mutableListOf()
            override fun getAmount(): Int = 1
            override fun getName(): String = getString(R.string.round_up_order_item)
            override fun getPicture(): String = ""
        }
    }

    /**
     * Returns null when there is no order or the tip is zero or less. Otherwise it returns a
     * one-unit tip row with no side dishes.
     */
    private fun getTipItem(): IOrderItem? = orderHistory?.let { order ->

        if (order.tipValue() <= 0) return null

        object : IOrderItem {
            override fun getId(): Int = -2
            override fun getPrice(): Double = order.tipValue()
            override fun getMealPriceWithItsSideDishes(): Double = order.tipValue()
            override fun getCheckedDishes(): List<ISideDish> = mutableListOf()
            override fun getAmount(): Int = 1
            override fun getName(): String = getString(R.string.tip_included_5_percent)
            override fun getPicture(): String = ""
        }
    }

    /**
     * A row exists whenever the order has a voucher. It takes the voucher's id, and its price is
     * the order's appliedCouponValue, or 0.0 when that is missing.
     */
    private fun getVoucherItem() = orderHistory?.let { order ->

        order.voucher?.let { voucher ->
            object : IOrderItem {
                override fun getId(): Int = voucher.id
                override fun getPrice(): Double = voucherPrice()
                override fun getMealPriceWithItsSideDishes(): Double = voucherPrice()
                override fun getCheckedDishes(): List<ISideDish> = mutableListOf()
                override fun getAmount(): Int = 1
                override fun getName(): String {
                        // The max-discount title is used when the applied value equals maxDiscount
                        // within 1e-6. For example, maxDiscount 10 with 10.0 applied picks it.
                        if (voucher.maxDiscount != null
                            && Math.abs(voucher.maxDiscount - price) < 1e-6) {
                            return getString(
                                R.string.redeem_discount_title_max, voucher.discount,
                                voucher.maxDiscount, orderHistory?.currency ?: ""
                            )
                        } else {
                            return getString(R.string.redeem_discount_title, voucher.discount)
                        }
                    }
                override fun getPicture(): String = ""

                private
                fun voucherPrice() = orderHistory?.appliedCouponValue ?: 0.0
            }
        }
    }

    /**
     * Finds the first discount of type covid and lets it compute the undiscounted price. With no
     * order, no discounts, or no covid entry, the input price is returned as it is.
     */
    private fun priceWithoutCovidDiscount(price: Double) = orderHistory?.let { order ->
        order.discounts?.let { discounts ->
            discounts.firstOrNull { it.discountType == "covid" }
        }?.let { covid ->
            covid.priceWithoutDiscount(price)
        }
    } ?: price

    /**
     * Adds a row only when the order has a discount of type covid; the row's name includes that
     * discount's amount.
     */
    private fun getCovidItem() = orderHistory?.let { order ->
        order.discounts?.let { discounts ->
            discounts.firstOrNull { it.discountType == "covid" }
        }?.let { discount ->
            object : IOrderItem {
                override fun getId(): Int = 1
                override fun getPrice(): Double = discountPice()
                override fun getMealPriceWithItsSideDishes(): Double = discountPice()
                override fun getCheckedDishes(): List<ISideDish> = mutableListOf()
                override fun getAmount(): Int = 1
                override fun getName(): String = getString(R.string.covid_discount_title, discount.amount)
                override fun getPicture(): String = ""

                // The row's price is the total minus priceWithoutDiscount of that total. For
                // example, if priceWithoutDiscount returns 12.0 for a total of 10.0, the row shows
                // -2.0.
                private fun discountPice() : Double {
                    return orderHistory?.let {
                        val priceWithDiscount = discount.priceWithoutDiscount(it.total)
                        it.total - priceWithDiscount
                    } ?: 0.0
                }
            }
        }
    }

    private fun initNavigation() {
        orderHistory?.let { order ->

            val name = order.restaurantName
            val address = order.address
            val latitude = order.restaurantLatitude
            val longitude = order.restaurantLongitude

            val tvDistance = findViewById<TextView>(R.id.tvDistance)
            // distanceBetween writes metres into results[0], which is divided by 1000 before
            // rounding for display. Without a last known location the field becomes INVISIBLE, so
            // it keeps its space.
            LocationProvider.shared.lastLocation?.let {
                val results = floatArrayOf(0F, 0F, 0F)
                Location.distanceBetween(
                    latitude, longitude,
                    it.latitude, it.longitude,
                    results
                )
                val dist: Double = results[0].toDouble()
                tvDistance.text = TextUtils.roundDistance(dist.div(1000.0))
                tvDistance.visibility = View.VISIBLE
            } ?: run {
                tvDistance.visibility = View.INVISIBLE
            }

            findViewById<TextView>(R.id.tvRestaurantName).text = name

            // Train orders hide the address and navigation. Other orders open a maps URL with the
            // restaurant coordinates as the destination.
            if (order.isTrainOrder()) {
                findViewById<RelativeLayout>(R.id.addressContainer).hide()
                findViewById<TextView>(R.id.tvNavigate).hide()
            } else {
                findViewById<TextView>(R.id.tvRestaurantAddress).text = address

                findViewById<LinearLayout>(R.id.llNavigate).setOnClickListener {
                    val intent = Intent(
                        Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=$latitude,$longitude")
                    )
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Shows a dialog that greets the user by nick and lists the order's phone number; tapping the
     * number opens the dialer with it filled in. Does nothing when no order is loaded.
     */
    private fun showCancelDialog() {
        orderHistory?.let { order ->
            val dialog = Dialog(this).apply {
                requestWindowFeature(Window.FEATURE_NO_TITLE)
                setContentView(R.layout.dialog_cancel_order)
                window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }

            val text = getString(
                R.string.dialog_cancel_order_text,
                Preferences.getInstance(this).user.nick
            )
            dialog.findViewById<TextView>(R.id.tvText).text = Html.fromHtml(text)

            val phoneNumber = order.phone
            dialog.findViewById<TextView>(R.id.tvPhoneNumber).let {
                it.text = phoneNumber
                it.setOnClickListener {
                    startActivity(
                        Intent(
                            Intent.ACTION_DIAL,
                            Uri.fromParts("tel", phoneNumber, null)
                        )
                    )
                }
            }

            dialog.findViewById<View>(R.id.bClose).setOnClickListener { dialog.dismiss() }
            dialog.show()
        }
    }
}
