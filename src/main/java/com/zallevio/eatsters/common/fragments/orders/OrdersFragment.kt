/*
 * Shows the user's order history in a paged list with swipe-to-refresh, driven by the
 * screen-scoped OrdersViewModel. The view model's state stream decides the UI: Loading toggles the
 * refresh spinner, Error hides it and shows a toast, and Fetched hides it and hands the whole
 * accumulated list to the adapter. The swipe gesture restarts from the first page, while the
 * adapter's callback asks for the next page. Setup is split across two lifecycle callbacks and
 * relies on the view already existing, since each step dereferences view with !!. Resuming or
 * becoming active reloads only when the server reports a newer order.
 */
package com.zallevio.eatsters.common.fragments.orders

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.adapter.OrdersAdapter
import com.zallevio.eatsters.common.analitics.EA
import com.zallevio.eatsters.common.events.SwitchTabEvent
import com.zallevio.eatsters.common.fragments.MainViewModel
import com.zallevio.eatsters.common.fragments.base.ObservableFragment
import com.zallevio.eatsters.common.model.order_history.OrderHistory
import com.zallevio.eatsters.common.util.BuildConfigHelper
import com.zallevio.eatsters.common.util.IFunction
import com.zallevio.eatsters.common.util.Toasts
import kotlinx.android.synthetic.main.fragment_orders.view.*
import org.greenrobot.eventbus.EventBus

class OrdersFragment : ObservableFragment() {

    private val viewModel by viewModels<OrdersViewModel>()
    private val mainViewModel by activityViewModels<MainViewModel>()
    private var adapter: OrdersAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_orders, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        configureSwipeToRefresh()
        EA.logEvent("ordersList")
    }

    /**
     * Runs after onCreateView, so the view used by the toolbar, button and observer setup is
     * already present.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        configureToolbar()
        configureUserActions()
        startObserving()
    }

    override fun onResume() {
        super.onResume()
        viewModel.reloadOrdersIfNeed()
    }

    fun configureToolbar() {
        if (BuildConfigHelper.IS_INSTANT) {
            view!!.toolbar.inflateMenu(R.menu.menu_close)
            view!!.toolbar.setOnMenuItemClickListener {
                navigation()?.dismis()
                super.onOptionsItemSelected(it)
            }
        }
    }

    fun configureUserActions() {
        view!!.bLetsOrder.setOnClickListener {
            if (BuildConfigHelper.IS_INSTANT) {
                navigation()?.dismis()    
            } else {
                EventBus.getDefault().post(SwitchTabEvent(0))
            }
        }
    }

    fun startObserving() {
        // Bound to the view's lifecycle, so a destroyed view stops receiving states and a
        // recreated one subscribes again.
        viewModel.orders().observe(viewLifecycleOwner, Observer {
            when {
                it is OrdersViewState.Loading -> {
                    if (it.show) showLoading() else hideLoading()
                }

                it is OrdersViewState.Error -> showError(it.message)

                it is OrdersViewState.Fetched -> {
                    hideLoading()
                    configureAdapter(it.orders)
                }
            }
        })
    }

    private fun showError(error: Any) {
        hideLoading()
        // Int codes go through Toasts.errorToast and strings become a plain long toast; any other
        // type only stops the spinner.
        when (error) {
            is Int -> {
                Toasts.errorToast(activity, error)
            }
            is String -> {
                Toast.makeText(activity, error, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun showLoading() {
        view!!.swipe_refresh_layout?.isRefreshing = true
    }

    private fun hideLoading() {
        view!!.swipe_refresh_layout?.isRefreshing = false
    }

    private fun configureSwipeToRefresh() {
        view!!.swipe_refresh_layout.setColorSchemeColors(ContextCompat.getColor(requireContext(), R.color.colorAccent))
        view!!.swipe_refresh_layout.setOnRefreshListener {
            viewModel.load()
        }
    }

    private fun configureAdapter(items: List<OrderHistory>) {
        view!!.llEmptyView.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        // Counts only the orders in the pages loaded so far.
        mainViewModel.updateActiveOrdersBadge(items.count { order -> order.isActive() })
        if (adapter == null) {
            adapter = OrdersAdapter(context, IFunction {
                // load more for pagination
                viewModel.loadMore()
            })
            view!!.list.adapter = adapter
        } else if (view!!.list.adapter == null) {
            view!!.list.adapter = adapter
        }
        // The flag is set when the list is empty or shorter than page times the page size of 30.
        // For example, page 2 with 45 orders gives 60 > 45, so true, while page 2 with 60 orders
        // gives false.
        adapter?.setDataSet(ArrayList(items), items.isEmpty() || (viewModel.page * 30 > items.size))
    }

    override fun willBecomeActive() {
        viewModel.reloadOrdersIfNeed()
    }

}
