/*
 * Runs the two-tab restaurant filter screen. RestaurantFilterViewModel drives the list, spinner,
 * messages and count button through LiveData. User input flows back as tab switches, toggles by
 * index and apply. The wasErrorShowed flag links the count and error paths so a failure toasts
 * once until the next good count.
 */
package com.zallevio.eatsters.fragments.restaurant_filter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.zallevio.eatsters.R
import com.zallevio.eatsters.common.fragments.base.ObservableFragment
import com.zallevio.eatsters.common.util.Toasts
import com.zallevio.eatsters.common.util.hide
import com.zallevio.eatsters.common.util.show
import com.zallevio.eatsters.fragments.TabsViewModel
import com.google.android.material.tabs.TabLayout
import kotlinx.android.synthetic.main.fragment_restaurant_filter.view.*

class RestaurantFilterFragment : ObservableFragment(),
    RestaurantsFilterAdapterDelegate {

    private val viewModel by viewModels<RestaurantFilterViewModel>()

    // Set once an error toast is shown and cleared by each successful count, so failures in a row
    // toast only once.
    private var wasErrorShowed = false

    private val tabsViewModel by activityViewModels<TabsViewModel>()

    // Read from the list on each access rather than stored; null until configureAdapter installs a
    // RestaurantsFilterAdapter.
    private val adapter: RestaurantsFilterAdapter?
        get() = requireView().list?.adapter as? RestaurantsFilterAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_restaurant_filter, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        configureHeader()
        configureUserActions()
        // Observers attach after onCreate; LiveData still gives them the latest value set here
        // once observing starts.
        viewModel.onCreate()
        startObserving()
    }

    override fun toggleFilterAtIndex(index: Int) {
        viewModel.toggleFilterAt(index)
    }

    // A count means the request worked, so the error flag resets. For example, 5 gives formatted
    // filter_result_few and an enabled button, 1 gives filter_result_one, and 0 gives
    // filter_result_none with the button disabled so an empty result can't be applied.
    private fun updateCountButton(count: Int) {
        wasErrorShowed = false
        hideLoading()
        requireView().countButton.isEnabled = true

        var text = getString(R.string.filter_result_few, count)
        when (count) {
            0 -> {
                text = string(R.string.filter_result_none)
                requireView().countButton.isEnabled = false
            }
            1 -> text = string(R.string.filter_result_one)
        }

        requireView().countButton.text = text
    }

    private fun showMessage(msg: RestaurantFilterViewModel.MESSAGE) {
        when (msg) {
            RestaurantFilterViewModel.MESSAGE.CATEGORIES_ERROR ->
                showError(string(R.string.failed_to_fetch_categories_msg))
            RestaurantFilterViewModel.MESSAGE.COUNT_ERROR ->
                showError(string(R.string.failed_to_fetch_results_count))
            else -> {
            }
        }
    }

    /* --- SetUp --- */
    private fun configureHeader() {
        requireView().titleLabel.setText(R.string.filter_restaurants_title)
        // Tabs are added before the listener exists, so TabLayout's automatic selection of the
        // first tab doesn't reach the view model.
        requireView().tabs.addTab(requireView().tabs.newTab().setText(R.string.filter_categories_title))
        requireView().tabs.addTab(requireView().tabs.newTab().setText(R.string.filter_other_title))
        requireView().tabs.addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Position 0 is categories; any other position, here only 1, is the other filter.
                if (requireView().tabs.selectedTabPosition == 0) {
                    viewModel.switchToCategoriesFilter()
                } else {
                    viewModel.switchToOtherFilter()
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    private fun configureUserActions() {
        requireView().closeBtn.setOnClickListener {
            closeFragment()
        }
        requireView().countButton.setOnClickListener {
            viewModel.applyFilter()
            // The activity-scoped TabsViewModel carries the apply signal beyond this fragment,
            // sent after applyFilter and before closing.
            tabsViewModel.restaurantFilterApplyAction.postValue(true)
            closeFragment()
        }
        // Switch tabs on swipe
        val onSwipeTouchListener = object : OnSwipeTouchListener(requireContext()) {
            override fun onSwipeLeft() {
                // Swipes only select a tab; the tab listener then switches the view model.
                requireView().tabs.selectTab(requireView().tabs.getTabAt(1))
            }

            override fun onSwipeRight() {
                requireView().tabs.selectTab(requireView().tabs.getTabAt(0))
            }
        }
        requireView().list.setOnTouchListener(onSwipeTouchListener)
    }

    private fun startObserving() {
        val state = viewModel.viewState
        state.loadingLiveData.observe(viewLifecycleOwner, Observer {
            showLoadingSpinner()
        })
        state.filtersListLiveData.observe(viewLifecycleOwner, Observer {
            configureAdapter(it)
        })
        state.msgLiveData.observe(viewLifecycleOwner, Observer {
            showMessage(it)
        })
        state.countLiveData.observe(viewLifecycleOwner, Observer {
            updateCountButton(it)
        })
    }

    private fun configureAdapter(items: List<FilterData>) {
        // The first list builds the adapter from a copy of the items; later lists reuse it via
        // updateList.
        if (adapter == null) {
            val filterAdapter = RestaurantsFilterAdapter(ArrayList(items), this)
            requireView().list.adapter = filterAdapter
            filterAdapter.notifyDataSetChanged()
        } else adapter?.updateList(items)
    }

    /* Loading spinner */
    private fun showLoadingSpinner() {
        requireView().countButton.alpha = 0.5f
        // hideLoading won't restore this text; updateCountButton or showError sets new text.
        requireView().countButton.text = ""
        requireView().loading.show()
    }

    private fun hideLoading() {
        requireView().countButton.alpha = 1f
        requireView().loading.hide()
    }

    /* Error Handling */
    private fun showError(errorMsg: String) {
        // The button's enabled state stays as the last count left it.
        hideLoading()
        requireView().countButton.text = errorMsg
        // The toast comes once; the button says it each time.
        if (wasErrorShowed) return
        wasErrorShowed = true
        Toasts.showMsg(requireContext(), errorMsg)
    }
}
