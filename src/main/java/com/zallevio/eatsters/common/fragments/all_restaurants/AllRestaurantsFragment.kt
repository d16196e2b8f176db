/*
 * Shows a list of restaurants, optionally scoped to a kiosk id, and lets the user open a
 * restaurant's details or toggle a subscription. The fragment restores the kiosk id and sets up
 * the toolbar and pull-to-refresh in onViewCreated. In onActivityCreated it starts observing the
 * view model, whose list states drive a skeleton placeholder, error toasts and the adapter.
 * Subscription results arrive as a state paired with a restaurant id and become a snackbar message
 * through the activity-wide MainViewModel. The kiosk id is saved under KIOSK_ID so that a
 * recreated fragment passes the same parameter to its view model.
 */
package com.zallevio.eatsters.common.fragments.all_restaurants

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.adapter.AllRestaurantsAdapter
import com.zallevio.eatsters.common.adapter.AllRestaurantsAdapterDelegate
import com.zallevio.eatsters.common.adapter.AllRestaurantsCell
import com.zallevio.eatsters.common.analitics.EA
import com.zallevio.eatsters.common.fragments.MainViewModel
import com.zallevio.eatsters.common.fragments.base.ObservableFragment
import com.zallevio.eatsters.common.fragments.orders.OrdersFragment
import com.zallevio.eatsters.common.fragments.restaurant_details.RestaurantDetailsFragment
import com.zallevio.eatsters.common.fragments.restaurants.ActionState
import com.zallevio.eatsters.common.fragments.restaurants.showWelcomeActivity
import com.zallevio.eatsters.common.helpers.UserHelper
import com.zallevio.eatsters.common.model.Restaurant
import com.zallevio.eatsters.common.util.BuildConfigHelper
import com.zallevio.eatsters.common.util.Dimens
import com.zallevio.eatsters.common.util.Toasts
import com.faltenreich.skeletonlayout.Skeleton
import com.faltenreich.skeletonlayout.SkeletonConfig
import com.faltenreich.skeletonlayout.applySkeleton

import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class AllRestaurantsFragment : ObservableFragment(), AllRestaurantsAdapterDelegate {

    /*
     *  Properties
     */

    var kioskId: String? = null

    /**
     * Created on the first Success state and reused afterwards, so later loads only replace its
     * list.
     */
    private var adapter: AllRestaurantsAdapter? = null

    /**
     * Holds the skeleton from the most recent showLoading, which hideLoading uses to reveal the
     * list. It stays null until loading is first shown.
     */
    var skeleton: Skeleton? = null

    /**
     * Resolved lazily by Koin, which reads kioskId once, on first access. Later changes to kioskId
     * do not reach an existing view model.
     */
    val allRestaurantsViewModel: AllRestaurantsViewModel by viewModel { parametersOf(kioskId) }

    /**
     * Scoped to the host activity, so messages posted here are shown outside this fragment.
     */
    private val mainViewModel: MainViewModel by activityViewModels()

    /*
     *  Overrides
     */

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // The saved id was restored in onViewCreated, before observing starts, because observing
        // is the first access to the view model and fixes its kiosk parameter.
        super.onActivityCreated(savedInstanceState)

        this.startObservingViewModelData()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Persisting the id lets onViewCreated restore it after recreation. A null id is stored as
        // null and restores as null.
        outState.putString(KIOSK_ID, kioskId)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_all_restaurants, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // restore the kiosk id when the fragment is recreated, before the toolbar reads it
        if (savedInstanceState != null && kioskId == null)
            kioskId = savedInstanceState.getString(KIOSK_ID)

        /*
         *  Configuration
         */

        this.configureSwipeToRefresh()
        this.configureToolbar()

        // Runs on every view creation, so returning to this screen logs the view again.
        EA.screenView("allRestaurants", "allRestaurantsFlow")
    }

    /*
     *  Methods
     */

    fun configureToolbar() {
        // Only one setup applies: kiosk mode, instant build, or neither. In the last case no menu
        // is inflated.
        if (kioskId != null) {
            this.requireView().findViewById<TextView>(R.id.titleLabel).text =
            getString(R.string.kiosk_title)
            this.requireView().findViewById<Toolbar>(R.id.toolbar).apply {
                inflateMenu(R.menu.menu_close)
                setOnMenuItemClickListener { item ->
                    navigation()?.dismis()
                    // The listener must return a Boolean, so after dismissing it returns the
                    // fragment's default handling of the item.
                    super.onOptionsItemSelected(item)
                }
            }
        }
        else if (BuildConfigHelper.IS_INSTANT) {
            this.requireView().findViewById<Toolbar>(R.id.toolbar).apply {
                inflateMenu(R.menu.menu_all_restaurants)
                setOnMenuItemClickListener { item ->
                    if (UserHelper.isUserLoggedIn()) {
                        // Logged-in users see their orders as a modal; everyone else is sent to
                        // the welcome flow.
                        this@AllRestaurantsFragment.presentModally(OrdersFragment())
                    }
                    else {
                        this@AllRestaurantsFragment.showWelcomeActivity()
                    }

                    super.onOptionsItemSelected(item)
                }
            }
        }

    }

    fun startObservingViewModelData() {
        // Observing with the view lifecycle owner drops these observers when the view is
        // destroyed, so a recreated view subscribes again without duplicates.
        this.allRestaurantsViewModel.restaurants().observe(viewLifecycleOwner) { state ->
            this.handleRestaurantsState(state)
        }

        // observe subscription to restaurant action and show feedback message based on the result
        this.allRestaurantsViewModel.subscribeActionState.observe(viewLifecycleOwner) { pair ->
            when (pair.first) {
                is ActionState.Error -> {
                    Toasts.errorToast(activity, (pair.first as ActionState.Error).code)
                }
                is ActionState.ServerError -> {
                    Toast.makeText(activity, R.string.operation_failed, Toast.LENGTH_SHORT).show()
                }
                is ActionState.Success -> {
                    // The wording follows the item's isSubscribed as the adapter holds it: true
                    // picks the subscribe message, false the unsubscribe one. With no adapter or
                    // no matching id, nothing is posted.
                    this.adapter?.items?.find { it.id == pair.second }?.let {
                        val msg = getString(
                            if (it.isSubscribed) {
                                R.string.subscribe_to_restaurant_msg
                            } else {
                                R.string.unsubscribe_from_restaurant_msg
                            }, it.name
                        )

                        // postValue hands the text to the shared model without requiring the
                        // caller to be on the main thread.
                        mainViewModel.snackBarMsgEvent.postValue(msg)
                    }
                }
            }
        }
    }

    fun handleRestaurantsState(state: AllRestaurantsViewState) {
        // Loading carries a flag, so the same state type both shows and hides the placeholder.
        when (state) {
            is AllRestaurantsViewState.Loading -> {
                if (state.show) {
                    this.showLoading()
                } else {
                    this.hideLoading()
                }
            }
            is AllRestaurantsViewState.Error -> {
                this.showError(state.message)
            }
            is AllRestaurantsViewState.Success -> {
                this.hideLoading()
                // Loading is hidden before the list is filled, so the real rows replace the
                // skeleton.
                this.configureAdapter(state.restaurants)
            }
        }
    }

    /**
     * An Int is treated as an error code for Toasts.errorToast, and a String is shown as given.
     * Any other value, including null, only hides loading.
     */
    private fun showError(error: Any?) {
        this.hideLoading()

        if (error is Int) {
            Toasts.errorToast(activity, error)
        } else if (error is String) {
            Toast.makeText(activity, error, Toast.LENGTH_LONG).show()
        }
    }

    private fun showLoading() {
        // Replaces the list with 10 skeleton rows that shimmer over 2000 ms, using an 8 dp corner
        // radius converted to pixels. Each call builds a new skeleton and overwrites the previous
        // reference.
        this.skeleton = requireView().findViewById<RecyclerView>(R.id.list).applySkeleton(
            R.layout.item_all_restaurants_skeleton_cell,
            10,
            SkeletonConfig.default(requireView().findViewById<RecyclerView>(R.id.list).context)
                .apply {
                    shimmerDurationInMillis = 2000L
                    maskCornerRadius = Dimens.dpToPx(8).toFloat()
                }
        ).apply { showSkeleton() }


        // The nullable lookup tolerates a layout without the refresh view. The spinner mirrors the
        // skeleton.
        this.requireView().findViewById<SwipeRefreshLayout?>(R.id.swipe_refresh_layout)
            ?.let { it.isRefreshing = true }
    }

    private fun hideLoading() {
        // The call is null-safe because a hide can arrive before any show, for example when the
        // first state is an Error.
        this.skeleton?.showOriginal()
        this.requireView().findViewById<SwipeRefreshLayout?>(R.id.swipe_refresh_layout)
            ?.let { it.isRefreshing = false }
    }

    private fun configureSwipeToRefresh() {
        this.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).apply {
            setColorSchemeColors(ContextCompat.getColor(requireContext(), R.color.colorAccent))
            setOnRefreshListener {
                // A pull only asks for a reload. New states come back through the restaurants
                // observer, which then clears the spinner.
                this@AllRestaurantsFragment.allRestaurantsViewModel.load()
            }
        }
    }

    private fun configureAdapter(items: List<Restaurant>) {
        if (this.adapter == null) {  // adapter setup
            // The last argument is true only outside kiosk mode. This fragment is the delegate,
            // and subscribe taps go straight to the view model.
            this.adapter = AllRestaurantsAdapter(
                items,
                this,
                this.allRestaurantsViewModel::handleSubscribeAction,
                this.kioskId == null
            )

            this.requireView().findViewById<RecyclerView>(R.id.list).adapter = adapter
        } else {
            // reattach the adapter if the list has none
            if (this.requireView().findViewById<RecyclerView>(R.id.list).adapter == null)
                this.requireView().findViewById<RecyclerView>(R.id.list).adapter = adapter
            // Later Success states reuse the adapter and hand it the new items instead of
            // rebuilding it.
            this.adapter?.updateList(items)
        }
    }

    /*
     *  AllRestaurantsAdapterDelegate implementations
     */

    override fun didSelect(cell: AllRestaurantsCell, item: Restaurant, position: Int) {
        EA.logEvent("allRestaurantsSelectRestaurant")
        // The details screen gets both the loaded object and its id, plus the same flow name that
        // this screen logs in screenView.
        val details = RestaurantDetailsFragment().apply {
            this.flowName = "allRestaurantsFlow"
            this.restaurant = item
            this.restaurantId = item.id
        }

        this.push(details)
    }

    /*
     *  Statics
     */

    companion object {
        /**
         * This is the bundle key under which onSaveInstanceState stores kioskId and onViewCreated
         * reads it back.
         */
        const val KIOSK_ID = "KIOSK_ID"
    }

}
