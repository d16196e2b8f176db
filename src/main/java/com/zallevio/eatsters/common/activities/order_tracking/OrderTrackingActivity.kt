/*
 * Shows an order's tracking progress as a list of status rows and keeps it current. The order id
 * and kiosk flag come from the launching intent and reach the view model through its factory. The
 * view model's state LiveData returns each fetched order, which rebuilds the rows. A main-thread
 * handler repeats fetches while the screen is resumed, and a drive-in tap on a row goes to the
 * view model, whose result either triggers a refetch or shows an error.
 */
package com.zallevio.eatsters.common.activities.order_tracking

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.analitics.EA
import com.zallevio.eatsters.common.fragments.restaurants.ActionState
import com.zallevio.eatsters.common.model.isDriveInOrder
import com.zallevio.eatsters.common.model.isRestaurantHasSelfService
import com.zallevio.eatsters.common.model.order_history.OrderHistory
import com.zallevio.eatsters.common.util.Toasts
import com.zallevio.eatsters.common.util.hide
import com.zallevio.eatsters.common.util.show

class OrderTrackingActivity : AppCompatActivity() {

    // Polls the order details every 15 seconds while the screen is resumed
    private val fetchOrder = object : Runnable {
        override fun run() {
            viewModel.fetchOrder()
            myHandler.postDelayed(this, 15_000)
        }
    }

    lateinit var myHandler: Handler

    var orderId: Int = 0
    private var orderHistory: OrderHistory? = null

    var isKioskOrder: Boolean = false

    /**
     * Created lazily on first access, so orderId and isKioskOrder must be read from the intent
     * before startObserving touches it. A view model retained across recreation ignores these
     * arguments.
     */
    private val viewModel by viewModels<OrderTrackingViewModel> {
        OrderTrackingViewModelFactory(
            orderId,
            orderHistory,
            isKioskOrder
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_tracking)
        setSupportActionBar(findViewById(R.id.toolbar) as Toolbar)
        myHandler = Handler(Looper.getMainLooper())
        orderId = intent.getIntExtra(ORDER_ID_KEY, 0)
        isKioskOrder = intent.getBooleanExtra(IS_KIOSK_ORDER, false)
        startObserving()
        // On a fresh start orderHistory is still null here, so this call only shows the progress
        // bar until a Success state arrives.
        reloadData()
        EA.logEvent("orderTrackStatus")
    }

    override fun onResume() {
        super.onResume()
        // post runs the first fetch right away, and removing the same Runnable in onPause ends the
        // repeating chain.
        myHandler.post(fetchOrder)
    }

    override fun onPause() {
        super.onPause()
        myHandler.removeCallbacks(fetchOrder)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_close, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Any selected item is handled as close through back navigation.
        onBackPressed()
        return super.onOptionsItemSelected(item)
    }

    private fun startObserving() {
        // An error only shows a toast and keeps the last order on screen; each Success replaces
        // orderHistory and rebuilds the rows.
        viewModel.viewState().observe(this, { viewState ->
            when (viewState) {
                is OrderTrackingViewState.Error -> Toast.makeText(
                    this,
                    viewState.error,
                    Toast.LENGTH_SHORT
                ).show()
                is OrderTrackingViewState.Success -> {
                    orderHistory = viewState.order
                    reloadData()
                }
                OrderTrackingViewState.Loading -> Unit
            }
        })

        // A failed drive-in redraws the rows from the cached order, while success asks for fresh
        // details whose Success state then redraws them.
        viewModel.driveInActionState.observe(this, { state ->
            when (state) {
                is ActionState.Error -> {
                    Toasts.errorToast(this, state.code)
                    reloadData()
                }
                is ActionState.ServerError -> {
                    Toast.makeText(this, R.string.operation_failed, Toast.LENGTH_SHORT).show()
                    reloadData()
                }
                ActionState.Success -> {
                    viewModel.fetchOrder()
                }
            }
        })
    }

    private fun reloadData() {
        // With no order yet, the spinner stays visible and the list is left untouched.
        val safeOrder = orderHistory ?: run {
            findViewById<ProgressBar>(R.id.pbLoading).show()
            return
        }
        val statusList = mutableListOf<TrackStatus>()
        statusList.add(ConfirmationStatus(safeOrder))
        // Festival and table orders get a notify row instead of navigation. For example,
        // tableNumber 5 gives Confirmation then NotifyInfo, while a drive-in order with no table
        // gives Confirmation, Navigation, DriveIn.
        if (safeOrder.isFestivalMode || safeOrder.tableNumber != null) {
            statusList.add(NotifyInfoStatus(safeOrder))
        } else {
            statusList.add(NavigationStatus(safeOrder))
            if (safeOrder.isDriveInOrder()) {
                statusList.add(DriveInStatus(safeOrder))
            }
        }
        reloadOrderStatusList(statusList)
        findViewById<ProgressBar>(R.id.pbLoading).hide()
    }

    /**
     * Returns false when no table number is set; otherwise the restaurant's self-service check for
     * the order's wagon number decides.
     */
    private fun selfServiceWithTableNumber(safeOrder: OrderHistory): Boolean {
        safeOrder.tableNumber ?: return false
        return safeOrder.restaurant.isRestaurantHasSelfService(
            safeOrder.wagonNumber
        )
    }

    /**
     * Reuses the adapter already on the list, so reloads only swap data. The first call builds one
     * whose row callback sends the tapped id to the drive-in request.
     */
    private fun trackStatusAdapter() =
        findViewById<RecyclerView>(R.id.orderStatusList).adapter as? TrackStatusAdapter
            ?: TrackStatusAdapter {
                viewModel.handleDriveInAction(it)
            }.apply {
                findViewById<RecyclerView>(R.id.orderStatusList).adapter = this
            }

    private fun reloadOrderStatusList(items: List<TrackStatus>) {
        trackStatusAdapter().reloadData(items)
    }

    companion object {
        const val ORDER_ID_KEY: String = "ORDER_ID_KEY"
        const val IS_KIOSK_ORDER: String = "IS_KIOSK_ORDER"
    }
}
