/*
 * Shows the orders for one kiosk order id in a swipe-to-refresh list. The id comes from the public
 * field or, after recreation, from the saved bundle. onViewCreated hands the id to
 * KioskOrdersViewModel, which starts a load, and onActivityCreated then wires the toolbar, the
 * button and an observer on the view model's state. Each Fetched state rebinds one long-lived
 * OrdersAdapter, toggles the empty view and pushes the active-order count to the activity-scoped
 * MainViewModel.
 */
package com.zallevio.eatsters.common.fragments.orders

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.adapter.OrdersAdapter
import com.zallevio.eatsters.common.analitics.EA
import com.zallevio.eatsters.common.fragments.MainViewModel
import com.zallevio.eatsters.common.fragments.base.ObservableFragment
import com.zallevio.eatsters.common.model.order_history.OrderHistory
import com.zallevio.eatsters.common.util.IFunction
import com.zallevio.eatsters.common.util.Toasts

class KioskOrdersListFragment : ObservableFragment() {

    private val viewModel: KioskOrdersViewModel by viewModels()
    private val mainViewModel: MainViewModel by activityViewModels()

    private var adapter : OrdersAdapter? = null
    /**
     * Zero means no id has been set yet. A nonzero value assigned before the view exists takes
     * precedence over the saved bundle in onViewCreated.
     */
    var kioskOrderId = 0

    companion object {
        const val KIOSK_ORDER_ID_KEY = "KIOSK_ORDER_ID_KEY"
    }

    /**
     * Runs after onViewCreated, so the first load may already have posted a state; LiveData
     * delivers the latest value to the new observer, so that result is not lost.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        configureToolbar()
        configureUserActions()
        startObserving()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_orders, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.titleLabel).text = getString(R.string.orders)
        // Falls back to the bundle only when no id was set; with no bundle or no stored key the id
        // stays 0.
        if (kioskOrderId == 0){
            kioskOrderId = savedInstanceState?.getInt(KIOSK_ORDER_ID_KEY) ?: 0
        }
        // configure both stores the id and starts a fresh load in the view model.
        viewModel.configure(kioskOrderId)
        configureSwipeToRefresh()
        EA.logEvent("ordersList")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KIOSK_ORDER_ID_KEY, kioskOrderId)
    }

    fun configureToolbar(){
        requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.menu_close)

        requireView().findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener {
            navigation()?.dismis()
            // The dismis call happens first; the listener then returns whatever the base options
            // handler returns for this item.
            return@setOnMenuItemClickListener super.onOptionsItemSelected(it)
        }
    }

    fun configureUserActions(){
        requireView().findViewById<Button>(R.id.bLetsOrder).setOnClickListener {
            navigation()?.dismis()
        }
    }

    fun startObserving() {
        // Loading toggles the refresh spinner, Error hides it and shows a toast, and Fetched hides
        // it and rebinds the list. Observing with viewLifecycleOwner stops updates once the view
        // is destroyed.
        viewModel.orders().observe(viewLifecycleOwner, Observer { state ->
            if (state is OrdersViewState.Loading) {
                if (state.show) showLoading() else hideLoading()
            } else if (state is OrdersViewState.Error) {
                showError(state.message)
            } else if (state is OrdersViewState.Fetched) {
                hideLoading()
                configureAdapter(state.orders)

            }
        })
    }

    private fun showError(error: Any?) {
        hideLoading()
        // Int and String messages get different toasts; a message of any other type only hides the
        // spinner.
        if (error is Int) {
            Toasts.errorToast(activity, error)
        } else if (error is String) {
            Toast.makeText(activity, error, Toast.LENGTH_LONG).show()
        }
    }

    private fun showLoading() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.isRefreshing = true
    }

    private fun hideLoading() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.isRefreshing = false
    }

    private fun configureSwipeToRefresh() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setColorSchemeColors(ContextCompat.getColor(requireContext(), R.color.colorAccent))
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener {
            // A pull always reloads from page 1 rather than loading the next page.
            viewModel.load()
        }
    }

    private fun configureAdapter(items: List<OrderHistory>) {
        requireView().findViewById<RelativeLayout>(R.id.llEmptyView).visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        // Counts only orders whose isActive() is exactly true, so a null result is not counted.
        mainViewModel.updateActiveOrdersBadge(items.count { it.isActive() == true })
        // The adapter is built once and kept across states; if the RecyclerView has no adapter,
        // for example after being recreated, the existing one is attached again.
        if (adapter == null) {
            adapter = OrdersAdapter(context, IFunction { viewModel.loadMore() })
            requireView().findViewById<RecyclerView>(R.id.list).adapter = adapter
        } else if (requireView().findViewById<RecyclerView>(R.id.list).adapter == null) {
            requireView().findViewById<RecyclerView>(R.id.list).adapter = adapter
        }
        // The second flag is true when the list is empty or shorter than page times 100. On page
        // 1, 40 items gives 100 > 40, so true; exactly 100 items gives false. The items are copied
        // into a new ArrayList before being handed over.
        adapter?.setDataSet(ArrayList(items), items.isEmpty() || viewModel.page * 100 > items.size)
    }
}
