/*
 * Runs the all-restaurants tab: it shows a restaurant list fed by LiveData from a fragment-scoped
 * AllRestaurantsTabViewModel, and it also listens to TabsViewModel and MainViewModel, which are
 * shared across the activity. onViewCreated wires swipe-to-refresh, the location label, the filter
 * holder and the toolbar clicks, then starts observing. List states go through
 * handleRestaurantsState to a skeleton loader, error toasts or the adapter. Search and
 * filter-apply events come in through tabsViewModel and lead to reloads in the view model. Tapping
 * a row opens restaurant details, or first opens the train order dialog when the restaurant has a
 * train.
 */
package com.zallevio.eatsters.fragments.all_restaurants

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zallevio.eatsters.R
import com.zallevio.eatsters.common.adapter.AllRestaurantsAdapter
import com.zallevio.eatsters.common.adapter.AllRestaurantsAdapterDelegate
import com.zallevio.eatsters.common.adapter.AllRestaurantsCell
import com.zallevio.eatsters.common.adapter.PlainTableDelegate
import com.zallevio.eatsters.common.analitics.EA
import com.zallevio.eatsters.common.dialogs.order_on_train.OrderOnTrainDialog
import com.zallevio.eatsters.common.dialogs.order_on_train.OrderOnTrainDialogListener
import com.zallevio.eatsters.common.fragments.MainViewModel
import com.zallevio.eatsters.common.fragments.base.ObservableFragment
import com.zallevio.eatsters.common.fragments.restaurant_details.RestaurantDetailsFragment
import com.zallevio.eatsters.common.fragments.restaurants.ActionState
import com.zallevio.eatsters.common.model.Restaurant
import com.zallevio.eatsters.common.model.SearchType
import com.zallevio.eatsters.common.model.hasTrain
import com.zallevio.eatsters.common.util.Dimens
import com.zallevio.eatsters.common.util.Toasts
import com.zallevio.eatsters.common.util.hide
import com.zallevio.eatsters.common.util.show
import com.zallevio.eatsters.fragments.TabsViewModel
import com.zallevio.eatsters.fragments.restaurant_filter.ActiveFilterViewHolder
import com.zallevio.eatsters.fragments.restaurant_filter.RestaurantFilterDialog
import com.zallevio.eatsters.fragments.search.SearchModalFragment
import com.faltenreich.skeletonlayout.Skeleton
import com.faltenreich.skeletonlayout.SkeletonConfig
import com.faltenreich.skeletonlayout.applySkeleton
import com.zallevio.eatsters.common.fragments.all_restaurants.AllRestaurantsViewState
import org.koin.androidx.viewmodel.ext.android.viewModel

class AllRestaurantsTabFragment :
    ObservableFragment(),
    AllRestaurantsAdapterDelegate,
    OrderOnTrainDialogListener {
    /**
     * Activity-scoped, so search and filter-apply events posted on it by other screens of the same
     * activity reach this fragment's observers.
     */
    private val tabsViewModel: TabsViewModel by activityViewModels()
    private val allRestaurantsViewModel: AllRestaurantsTabViewModel by viewModel()
    private val mainViewModel: MainViewModel by activityViewModels()

    /**
     * Created on the first Success state and reused after that, so later loads only swap its list.
     */
    private var adapter: AllRestaurantsAdapter? = null
    /**
     * Replaced with a fresh skeleton on every showLoading call; it stays null until the first load
     * starts.
     */
    private var skeleton: Skeleton? = null

    private var activeFiltersViewHolder: ActiveFilterViewHolder? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tab_all_restaurants, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        configureSwipeToRefresh()
        showSearchPlaceholder()

        // Must be assigned before configureToolbar and startObservingViewModelData, because both
        // read it through safe calls and would silently skip it if it were still null.
        activeFiltersViewHolder = ActiveFilterViewHolder(requireView().findViewById(R.id.filtersContainer))

        configureToolbar()

        EA.screenView("allRestaurants", "allRestaurantsFlow")

        startObservingViewModelData()
    }

    private fun configureToolbar() {
        requireView().findViewById<LinearLayout>(R.id.filterButtonContainer).setOnClickListener {
            showFilters()
        }

        requireView().findViewById<ImageButton>(R.id.filterButton).setOnClickListener {
            showFilters()
        }

        requireView().findViewById<ImageButton>(R.id.searchBtn).setOnClickListener {
            showSearch()
        }

        requireView().findViewById<RelativeLayout>(R.id.searchContainer).setOnClickListener {
            showSearch()
        }

        requireView().findViewById<Button>(R.id.bEmptyView).setOnClickListener {
            showSearch()
        }

        // Reset clears the filters in the view model, then posts true so the observer on
        // restaurantFilterApplyAction reloads the last request and refreshes the filter chips.
        activeFiltersViewHolder?.resetFiltersButton?.setOnClickListener {
            allRestaurantsViewModel.resetFilters()
            tabsViewModel.restaurantFilterApplyAction.postValue(true)
        }
    }

    /**
     * Grey text in the regular typeface marks "no place chosen"; showCurrentRequestAddress swaps
     * it for the bold place name.
     */
    private fun showSearchPlaceholder() {
        requireView().findViewById<TextView>(R.id.currentLocationLabel)?.apply {
            setTextColor(color(R.color.searchPlaceHolder))
            setText(R.string.search_placeholder)
            typeface = Typeface.DEFAULT
        }
    }

    private fun showFilters() {
        // Does nothing when the fragment is detached. Otherwise it refreshes the view model's
        // search filters before the dialog opens, so the dialog reads current values.
        activity.let { activity ->
            if (activity != null) {
                allRestaurantsViewModel.updateSearchFilters()
                RestaurantFilterDialog().show(activity.supportFragmentManager)
            }
        }
    }

    private fun showCurrentRequestAddress(address: String) {
        requireView().findViewById<TextView>(R.id.currentLocationLabel)?.apply {
            setTextColor(color(R.color.searchText))
            text = address
            typeface = Typeface.DEFAULT_BOLD
        }
    }

    private fun startObservingViewModelData() {
        allRestaurantsViewModel.restaurants().observe(viewLifecycleOwner) {
            handleRestaurantsState(it)
        }

        // pair.second is a restaurant id, matched against the adapter's items. If the adapter is
        // null or the id is not listed, no snackbar appears. The message follows the item's
        // isSubscribed value as it stands at that moment.
        allRestaurantsViewModel.subscribeActionState.observe(viewLifecycleOwner) { pair ->
            when (pair.first) {
                is ActionState.Success -> {
                    val restaurant = adapter?.items?.firstOrNull { it.id == pair.second }
                    restaurant?.let {
                        val msg = if (it.isSubscribed) {
                            R.string.subscribe_to_restaurant_msg
                        } else R.string.unsubscribe_from_restaurant_msg
                        mainViewModel.snackBarMsgEvent.postValue(getString(msg, it.name))
                    }
                }
                is ActionState.ServerError -> {
                    Toast.makeText(activity, R.string.operation_failed, Toast.LENGTH_SHORT).show()
                }
                is ActionState.Error -> {
                    Toasts.errorToast(activity, (pair.first as ActionState.Error).code)
                }
            }
        }

        // Only PLACE searches act here: the label shows the place name and the view model runs the
        // search for it.
        tabsViewModel.searchAction.observe(viewLifecycleOwner) {
            when (it.searchType()) {
                SearchType.PLACE -> {
                    showCurrentRequestAddress(it.name)
                    allRestaurantsViewModel.handleSearchPlaceAction(it)
                }
                else -> {
                    // other search types are not handled here
                }
            }
        }

        // The posted value is ignored; any emission reloads the list and refreshes the filter
        // data.
        tabsViewModel.restaurantFilterApplyAction.observe(viewLifecycleOwner) {
            reloadLastRestaurantsRequest()
            allRestaurantsViewModel.updateFilterDataState()
        }

        allRestaurantsViewModel.filterDataState.observe(viewLifecycleOwner) {
            activeFiltersViewHolder?.updateWithFilters(it)
        }
    }

    private fun reloadLastRestaurantsRequest() {
        // Before any request has been stored, this does nothing.
        allRestaurantsViewModel.request?.let {
            allRestaurantsViewModel.reloadRestaurants(it, true)
        }
    }

    private fun handleRestaurantsState(state: AllRestaurantsViewState) {
        when (state) {
            is AllRestaurantsViewState.Loading -> {
                // Loading with show set to false only stops the skeleton and the spinner; it
                // leaves the list untouched.
                if (state.show) {
                    showLoading()
                } else {
                    hideLoading()
                }
            }
            is AllRestaurantsViewState.Error -> showError(state.message)
            is AllRestaurantsViewState.Success -> {
                hideLoading()
                configureAdapter(state.restaurants)
            }
        }
    }

    private fun showError(error: Any?) {
        hideLoading()
        // An Int is passed to Toasts.errorToast as a code, a String is shown as a long toast, and
        // any other value, including null, only ends the loading state.
        if (error is Int) {
            Toasts.errorToast(activity, error)
        } else if (error is String) {
            Toast.makeText(activity, error, Toast.LENGTH_LONG).show()
        }
    }

    private fun showLoading() {
        // Shimmer runs for 2000 ms; the 8 dp corner radius is converted to pixels, so the result
        // varies with screen density.
        val skeletonConfig: SkeletonConfig = SkeletonConfig.default(requireView().findViewById<RecyclerView>(R.id.list).context).apply {
            shimmerDurationInMillis = 2000L
            maskCornerRadius = Dimens.dpToPx(8).toFloat()
        }

        // Covers the list with 10 placeholder rows using the skeleton cell layout.
        skeleton = requireView().findViewById<RecyclerView>(R.id.list).applySkeleton(
            R.layout.item_all_restaurants_skeleton_cell,
            10,
            skeletonConfig
        )

        skeleton?.showSkeleton()
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.isRefreshing = true

        // Hides the empty view so the skeleton is visible, even if the last result was empty.
        showEmptyView(false)
    }

    private fun hideLoading() {
        // A no-op before the first load, since skeleton is still null.
        skeleton?.showOriginal()
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.isRefreshing = false
    }

    private fun configureSwipeToRefresh() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setColorSchemeColors(ContextCompat.getColor(requireContext(), R.color.colorAccent))
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener {
            // Resets the label to the placeholder before reloading, so a place name from an
            // earlier search no longer shows.
            showSearchPlaceholder()
            allRestaurantsViewModel.reload(true)
        }
    }

    private fun configureAdapter(items: List<Restaurant>) {

        // An empty list shows llEmptyView, hides the list and stops the refresh spinner.
        showEmptyView(items.isEmpty())

        if (adapter == null) {
            // Subscribe taps go to allRestaurantsViewModel.handleSubscribeAction; their outcomes
            // come back through subscribeActionState.
            adapter = AllRestaurantsAdapter(
                items,
                this,
                allRestaurantsViewModel::handleSubscribeAction,
                true
            )
            requireView().findViewById<RecyclerView>(R.id.list).adapter = adapter
        } else {
            // re-attach the adapter if the skeleton replaced it
            if (requireView().findViewById<RecyclerView>(R.id.list).adapter !is AllRestaurantsAdapter) {
                requireView().findViewById<RecyclerView>(R.id.list).adapter = adapter
            }
            // Reuses the existing adapter and hands it the new items instead of creating another
            // adapter.
            adapter?.updateList(items)
        }
    }

    private fun showEmptyView(show: Boolean) {
        if (show) {
            requireView().findViewById<LinearLayout>(R.id.llEmptyView).show()
            requireView().findViewById<RecyclerView>(R.id.list).hide()
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.isRefreshing = false
        } else {
            requireView().findViewById<LinearLayout>(R.id.llEmptyView).hide()
            requireView().findViewById<RecyclerView>(R.id.list).show()
        }
    }

    private fun showSearch() {
        activity?.let {
            // Skipped when detached; the "search_dialog" tag is passed to safeShow along with the
            // activity's fragment manager.
            SearchModalFragment().safeShow(it.supportFragmentManager, "search_dialog")
        }
    }

    override fun didSelect(cell: AllRestaurantsCell, item: Restaurant, position: Int) {
        EA.logEvent("allRestaurantsSelectRestaurant")

        // Restaurants with a train go through the seat dialog first, whose choice comes back
        // through the second didSelect; the rest open details directly under the
        // allRestaurantsFlow name.
        if (item.hasTrain()) {
            showOrderOnTrainDialog(item.id)
        } else {
            push(RestaurantDetailsFragment().apply {
                flowName = "allRestaurantsFlow"
                restaurant = item
                restaurantId = item.id
            })
        }
    }

    /**
     * Listener callback from OrderOnTrainDialog. It opens details with the chosen car and seat
     * numbers and, unlike the direct path, sets no flowName.
     */
    override fun didSelect(restaurant: Restaurant, vagonNumber: Int, placeNumber: Int) {
        push(
            RestaurantDetailsFragment().apply {
                restaurantId = restaurant.id
                this.restaurant = restaurant
                this.placeNumber = placeNumber
                this.vagonNumber = vagonNumber
            }
        )
    }

    /** train order dialog **/
    private fun showOrderOnTrainDialog(restaurantId: Int) {
        // The listener is set before show(), so the dialog's choice calls back into this fragment.
        OrderOnTrainDialog(requireActivity()).run {
            this.restaurantId = restaurantId
            listener = this@AllRestaurantsTabFragment
            show()
        }
    }
}
