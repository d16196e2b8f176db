/*
 * Runs a step-by-step meal customization screen. A pager shows one meal per page, a tab strip
 * mirrors it, and a footer shows the total, a loyalty hint and a continue button that moves
 * through the meals until it opens the order overview. When the intent carries an order-history
 * JSON, a loading dialog stays up while orderHistoryViewModel builds the order, and init runs only
 * on the Fetched state; otherwise init runs at once. init wires LiveData observers that rebuild
 * the tabs, close the screen, change tabs or refresh the state. currentItemIndex is the shared
 * cursor read by the tab, footer and continue logic. Forward movement is gated on the current meal
 * being valid: tabs, swipes and continue post OrderItemScrollToRequired instead.
 */
package com.zallevio.eatsters.common.activities.meal_customization

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.activities.BaseActivity
import com.zallevio.eatsters.common.activities.meal_customization.order_tabs.OrderTabCell
import com.zallevio.eatsters.common.activities.meal_customization.order_tabs.OrderTabDataModel
import com.zallevio.eatsters.common.activities.meal_customization.order_tabs.OrderTabsAdapter
import com.zallevio.eatsters.common.activities.meal_customization.order_tabs.OrderTabsAdapterDelegate
import com.zallevio.eatsters.common.activities.meal_customization.pager.Direction
import com.zallevio.eatsters.common.activities.meal_customization.pager.DirectionPager
import com.zallevio.eatsters.common.activities.meal_customization.pager.DirectionPagerListener
import com.zallevio.eatsters.common.activities.order_overview.OrderOverviewActivity
import com.zallevio.eatsters.common.adapter.meal_customization.MealCustomizationAdapter
import com.zallevio.eatsters.common.adapter.nearby.data.MealDataModel
import com.zallevio.eatsters.common.analitics.EA
import com.zallevio.eatsters.common.events.AddMorePortionEvent
import com.zallevio.eatsters.common.events.OrderItemScrollToRequired
import com.zallevio.eatsters.common.fragments.meal_customization.MealCustomizationOrderHistoryViewModel
import com.zallevio.eatsters.common.fragments.meal_customization.MealCustomizationViewModel
import com.zallevio.eatsters.common.fragments.meal_customization.OrderHistoryViewState
import com.zallevio.eatsters.common.model.order_history.OrderHistory
import com.zallevio.eatsters.common.util.BuildConfigHelper
import com.zallevio.eatsters.common.util.KeyboardHelper
import com.zallevio.eatsters.common.util.Toasts
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import org.greenrobot.eventbus.EventBus
import kotlin.math.round

/**
 * Acts as both the tab strip delegate and the pager listener, so tab taps and blocked swipes come
 * back to this activity.
 */
class MealCustomizationActivity : BaseActivity(), OrderTabsAdapterDelegate, DirectionPagerListener {

    /**
     * Built once in init; the null check keeps a later init call from replacing the pager adapter.
     */
    private var pageNavigation: MealCustomizationAdapter? = null


    /**
     * Replaced by configureOrderTabsAdapter whenever the RecyclerView has no OrderTabsAdapter or
     * this field is null.
     */
    private var orderTabsAdapter: OrderTabsAdapter? = null
    /**
     * Index of the meal on screen; it is written only by updateSelectedIndex, so selectTab moves
     * it only after the pager settles.
     */
    private var currentItemIndex: Int = 0

    internal val viewModel: MealCustomizationViewModel by viewModels()

    internal val orderHistoryViewModel: MealCustomizationOrderHistoryViewModel by viewModels()

    private var orderHistory: OrderHistory? = null

    /**
     * With no meals lastIndex is -1, so index 0 never counts as last.
     */
    private fun isLastOrderItem() = currentItemIndex == viewModel.getMeals().lastIndex

    private var loadingDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_meal_customization)

        val mToolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(mToolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }

        mToolbar.setNavigationOnClickListener {
            finish()
        }

        findViewById<RelativeLayout>(R.id.rlContinue).setOnClickListener {
            continueButtonTapped()
        }

        // A missing extra gives null and skips the history path entirely.
        val orderHist = intent.getStringExtra("OrderHistory")
        val orderHistory: OrderHistory? = orderHist?.let {
            Gson().fromJson(orderHist, OrderHistory::class.java)
        }

        if (orderHistory != null) {
            this.orderHistory = orderHistory
            // The dialog is not cancelable, so the screen stays blocked until one of the view
            // states below hides it.
            showLoadingDialog()

            // Error, RestaurantClosed and RestaurantIsInMenuMode each show a toast, hide the
            // dialog and finish; only Fetched keeps the screen open.
            orderHistoryViewModel.orderHistoryOrder().observe(this, Observer {
                when (it) {
                    is OrderHistoryViewState.Error -> {
                        Toast.makeText(this, R.string.operation_failed, Toast.LENGTH_LONG).show()
                        hideLoadingDialog()
                        finish()
                    }

                    is OrderHistoryViewState.Fetched -> {
                        // An incomplete order is reported with a toast but still shown.
                        if (it.isIncomplete) {
                            Toast.makeText(this, R.string.order_is_missing_items,
                                Toast.LENGTH_LONG).show()
                        }

                        init()

                        updateFooter()
                        hideLoadingDialog()
                    }

                    is OrderHistoryViewState.RestaurantClosed -> {
                        Toast.makeText(this, R.string.err_restaurant_closed, Toast.LENGTH_LONG).show()
                        hideLoadingDialog()
                        finish()
                    }

                    is OrderHistoryViewState.RestaurantIsInMenuMode -> {
                        Toast.makeText(this, R.string.digital_menu_info_msg, Toast.LENGTH_LONG).show()
                        hideLoadingDialog()
                        finish()
                    }
                }
            })
            // The observer is registered first, then the order is requested from the history.
            orderHistoryViewModel.createOrderFromOrderHistory(orderHistory)
        } else {
            init()
        }
        // Logged on every create, whichever path was taken.
        EA.screenView("mealCustomization", flowName)
    }

    override fun onResume() {
        super.onResume()
        val order = viewModel.orderManager.order

        // Clears any round-up each time the screen returns; continueButtonTapped recomputes it
        // through updateRoundUpIfNeed.
        order?.roundUp = 0.0

        // The history path is skipped here because its order state arrives through the observer in
        // onCreate.
        if (orderHistory == null) {
            // A null order also reaches this branch, because meals is then null and isNullOrEmpty
            // is true; a paid or empty order is dropped and the screen closes.
            if (order?.meals.isNullOrEmpty() || viewModel.orderManager.orderPaid) {
                if (viewModel.orderManager.orderPaid) {
                    viewModel.orderManager.orderPaid = false
                }
                viewModel.orderManager.order = null
                finish()
            } else {
                updateState()
            }
        }
    }

    /**
     * Recomputes each meal's full price and then the order total before anything reads prices, and
     * marks item 0 as shown. A missing order or meal list closes the screen.
     */
    fun init() {
        val order = viewModel.orderManager.order
        if (order != null && order.meals != null) {
            order.meals!!.forEach {
                it.computeFullPrice()
            }

            viewModel.orderManager.computeOrderTotalPrice()

            viewModel.markOrderItemAsShowed(0)
            // Any change in the meal count rebuilds the tab models from the view model.
            viewModel.mealsSize.observe(this, Observer {
                configureOrderTabsAdapter(viewModel.orderTabsModels().toMutableList())
            })

            viewModel.closeAction.observe(this, Observer {
                finish()
            })

            viewModel.changeTabAction.observe(this, Observer {
                updateSelectedIndex(it)
            })

            viewModel.updateTabsStateAction.observe(this, Observer {
                updateState()
            })

            findViewById<TextView>(R.id.titleLabel).text =
                getString(R.string.meal_customization_title, order.restaurant!!.name)

            if (pageNavigation == null) {
                pageNavigation = MealCustomizationAdapter(this, order.meals!!, order.restaurant!!.currency, supportFragmentManager)
                findViewById<DirectionPager>(R.id.viewPager).adapter = pageNavigation
            }

            // The listener is set on every init, even when the adapter already exists.
            findViewById<DirectionPager>(R.id.viewPager).listener = this

            findViewById<DirectionPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }

                override fun onPageSelected(position: Int) {
                }

                // Only the idle state is handled, so the tab index follows the pager only after a
                // swipe or animated jump settles.
                override fun onPageScrollStateChanged(state: Int) {
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        val pager = findViewById<DirectionPager>(R.id.viewPager)
                        handleTabsSwitch(pager.currentItem)
                    }
                }

            })

        } else {
            finish()
        }
    }

    /**
     * If no model arrives selected, the one at currentItemIndex is marked. getOrNull leaves none
     * selected when the index is out of range. An existing adapter is updated in place rather than
     * rebuilt.
     */
    fun configureOrderTabsAdapter(items: MutableList<OrderTabDataModel>) {

        if (items.firstOrNull { it.selected } == null) {
            items.getOrNull(currentItemIndex)?.selected = true
        }

        val currentAdapter = findViewById<RecyclerView>(R.id.orderTabsList).adapter as? OrderTabsAdapter
        if (currentAdapter == null || orderTabsAdapter == null) {
            orderTabsAdapter = OrderTabsAdapter(items, this)
            findViewById<RecyclerView>(R.id.orderTabsList).adapter = orderTabsAdapter
        } else {
            currentAdapter.updateList(items)
        }
    }

    //OrderTabsAdapterDelegate implementation
    override fun didSelectTabAt(position: Int) {

        // Moving back is always allowed, moving forward only from a valid item. For example, from
        // an invalid item at index 2, tapping 1 switches but tapping 3 posts the required-dot
        // event.
        if (isCurrentItemValid() || position < currentItemIndex) {
            selectTab(position)
        } else {
            sendShowRequiredDotEvent()
        }
    }

    private fun selectTab(position: Int) {
        // Accepts only 0 through itemCount - 1; with no adapter itemCount counts as 0, so nothing
        // happens.
        if (position >= 0 && position <= (orderTabsAdapter?.itemCount ?: 0) - 1) {
            orderTabsAdapter?.updateSelectedIndex(position)
            scrollTabToPosition(position)
            // currentItemIndex is not set here; it follows when the pager goes idle and
            // handleTabsSwitch runs.
            findViewById<DirectionPager>(R.id.viewPager).setCurrentItem(position, true)
        }
    }

    private fun sendShowRequiredDotEvent() {
        // The meal id is null when no item exists at currentItemIndex.
        EventBus.getDefault().post(OrderItemScrollToRequired(currentItem()?.meal?.id, currentItemIndex))
    }

    private var lastSendShowRequiredDot: Long = 0

    /**
     * Pages below order.amount select normally, and any position at or past it leaves to add more.
     * For example, with amount 3, pages 0 to 2 select and position 3 calls addMoreAction. A null
     * order does nothing.
     */
    fun handleTabsSwitch(position: Int) {

        val order = viewModel.orderManager.order
        order?.let {
            if (position >= it.amount) {
                addMoreAction()
            } else {
                updateSelectedIndex(position)
            }
        }
    }

    /**
     * Posts the event first, then brings the activity class named by
     * BuildConfigHelper.MAIN_ACTIVITY to the front (resolved by Class.forName) and closes this
     * screen.
     */
    private fun addMoreAction() {
        EventBus.getDefault().post(AddMorePortionEvent())

        val intent = Intent(this, Class.forName(BuildConfigHelper.MAIN_ACTIVITY))
        intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT

        startActivity(intent)
        finish()
    }

    /**
     * Snaps the target tab anywhere in view, and each scroll step is timed at a fixed 150 ms
     * whatever the distance. Without a LinearLayoutManager nothing scrolls.
     */
    private fun scrollTabToPosition(position: Int) {
        val smoothScroller = object : LinearSmoothScroller(this) {
            override fun getVerticalSnapPreference(): Int {
                return LinearSmoothScroller.SNAP_TO_ANY
            }

            override fun calculateTimeForScrolling(dx: Int): Int {
                return 150
            }

        }

        smoothScroller.targetPosition = position
        val manager = findViewById<RecyclerView>(R.id.orderTabsList)?.layoutManager as? LinearLayoutManager
        manager?.startSmoothScroll(smoothScroller)
    }

    override fun deleteItem(position: Int) {
        super.deleteItem(position)
    }

    override fun moveItem(fromPosition: Int, toPosition: Int) {
        super.moveItem(fromPosition, toPosition)
    }

    fun updateSelectedIndex(index: Int) {
        // The index is stored first so the footer below reads the newly selected item's validity.
        this.currentItemIndex = index
        viewModel.markOrderItemAsShowed(index)

        orderTabsAdapter?.updateSelectedIndex(currentItemIndex)
        scrollTabToPosition(index)
        updateFooter()

        KeyboardHelper.hideKeyboard(this)
        findViewById<DirectionPager>(R.id.viewPager).setCurrentItem(index, true)
        // Rebinds all pager pages after the jump, so page content reflects the shown state.
        findViewById<DirectionPager>(R.id.viewPager).adapter?.notifyDataSetChanged()
    }

    fun updateState() {
        // Rebinds both adapters without rebuilding them, then refreshes the footer.
        orderTabsAdapter?.notifyDataSetChanged()
        pageNavigation?.notifyDataSetChanged()

        updateFooter()
    }

    override fun didSelect(cell: OrderTabCell, item: OrderTabDataModel, position: Int) {
        super.didSelect(cell, item, position)
    }

    override fun longPressDidSelect(cell: OrderTabCell, item: OrderTabDataModel, position: Int) {
        super.longPressDidSelect(cell, item, position)
    }

    fun updateFooter() {
        // The total is summed from each meal's fullPrice, not read from the order manager. The
        // currency falls back to an empty string without a selected restaurant.
        var totalPrice = 0.0
        viewModel.getMeals().forEach {
            totalPrice+=it.fullPrice
        }

        val currency = viewModel.orderManager.selectedRestaurant?.currency ?: ""

        findViewById<TextView>(R.id.tvTotalPrice).text =
            getString(R.string.meal_price, totalPrice, currency)

        if(viewModel.hasLoyaltyProgram()) {
            // Amount left to reach the next multiple of 5, rounded to two decimals
            val remainingWithDec = round((5.0 - totalPrice % 5) * 100.0) / 100.0

            findViewById<TextView>(R.id.tvRewardInfo).text = getString(R.string.meal_customization_reward_hint, getString(R.string.meal_price, remainingWithDec, currency))
            // The hint shows only when 2 or less remains. For example, 13.50 leaves 1.50 and shows
            // it, while 12.30 leaves 2.70 and hides it. An exact multiple such as 10.00 leaves 5.0
            // and hides it.
            findViewById<RelativeLayout>(R.id.rlRewardInfo).visibility = if (remainingWithDec <=2) View.VISIBLE else View.GONE
        } else{
            findViewById<RelativeLayout>(R.id.rlRewardInfo).visibility = View.GONE
        }

        // An invalid current item limits swiping to Direction.LEFT; the blocked side reports
        // through the disabled-swipe callbacks.
        if (isCurrentItemValid()) {
            findViewById<DirectionPager>(R.id.viewPager).setAllowedSwipeDirection(Direction.ALL)
        } else {
            findViewById<DirectionPager>(R.id.viewPager).setAllowedSwipeDirection(Direction.LEFT)
        }
    }

    private fun continueButtonTapped() {
        // The round-up is refreshed before the total is compared against the minimum.
        viewModel.orderManager.updateRoundUpIfNeed()
        // On the last item of a valid order, a total under 5 offers a round-up and anything else
        // opens the overview. Otherwise a valid item advances to the next tab, or from the last
        // tab jumps to the first invalid one. An invalid item posts the required-dot event.
        if (isLastOrderItem() && viewModel.isOrderValid()) {
            if (viewModel.orderTotalPrice() < 5) {
                showMinAmountMsg()
            } else {
                showOrderOverview()
            }
        } else {
            if (isCurrentItemValid()) {
                when {
                    isLastOrderItem() -> {
                        selectTab(viewModel.indexOfNotValidOrderItem())
                    }
                    else -> {
                        selectTab(currentItemIndex + 1)
                    }
                }
            } else {
                // A null isFullyFetched counts as not fetched, so the error toast also shows when
                // the current item is missing.
                if(!(currentItem()?.meal?.isFullyFetched == true)){
                    Toasts.errorToast(this, -2)
                }
                sendShowRequiredDotEvent()
            }
        }
    }

    override fun disabledSwipeLeftDetected() {
        super.disabledSwipeLeftDetected()
    }

    override fun disabledSwipeRightDetected() {
        super.disabledSwipeRightDetected()
        // Only a blocked right swipe points the user at the required fields; a blocked left swipe
        // just calls super.
        sendShowRequiredDotEvent()
    }

    private fun showMinAmountMsg() {
        val message = getString(R.string.order_min_amount_msg)
        val action = getString(R.string.order_round_up_action)

        // The snackbar's action rounds the order up and goes straight to the overview.
        val snackBar = Snackbar.make(findViewById<CoordinatorLayout>(R.id.rootContainer), message, Snackbar.LENGTH_SHORT)
        snackBar.setAction(action) {
            roundUpAndContinue()
        }

        snackBar.show()
    }

    private fun roundUpAndContinue() {
        // The round-up goes through orderHistoryViewModel's order manager; the overview opens
        // without a new minimum check.
        orderHistoryViewModel.orderManager.roundUpOrder()
        showOrderOverview()
    }


    private fun currentItem(): MealDataModel? {
        return viewModel.mealDataModelAt(currentItemIndex)
    }

    private fun isCurrentItemValid(): Boolean {
        // A missing item counts as invalid, which blocks forward moves and locks the swipe
        // direction.
        return currentItem()?.isValid() ?: false
    }

    private fun showOrderOverview() {
        EA.logEvent("mealCustomizationCheckoutTapped")
        val intent = Intent(this, OrderOverviewActivity::class.java)
        // Passes the flow name on so the overview keeps the same analytics flow.
        intent.putExtra("flow_name", flowName)
        startActivity(intent)
    }

    private fun showLoadingDialog() {
        // The dialog is built once and reused: hideLoadingDialog dismisses it, and a later show
        // reuses the same instance.
        val loadingDialog = this.loadingDialog
        // The first call builds a transparent, untitled, non-cancelable dialog; later calls show
        // the same instance again.
        if (loadingDialog == null) {
            val dialog = Dialog(this)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_loading)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.setCancelable(false)
            dialog.show()
            this.loadingDialog = dialog
        } else {
            loadingDialog.show()
        }
    }

    private fun hideLoadingDialog() {
        // Dismissed, so its window goes with the screen; a later show reuses it.
        loadingDialog?.dismiss()
    }

}
