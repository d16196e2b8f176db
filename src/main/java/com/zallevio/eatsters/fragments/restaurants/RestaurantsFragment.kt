/*
 * Shows nearby restaurants as a map with a bottom-sheet list, and keeps the list, the map camera
 * and the cart button in step. When the view is created, the fragment wires the views and observes
 * LiveData from RestaurantsViewModel, TabsViewModel and the active-orders model. onStart registers
 * on EventBus and asks LocationProvider for a location; each location becomes a RestaurantRequest
 * passed to reloadRestaurants. The view model answers through restaurantsListState, and success
 * stores the list in the companion, rebuilds the adapter and moves the camera. Camera moves wait
 * until the map has loaded and the list is non-empty. Checkout passes through login,
 * identification, train-seat and pickup steps before MealCustomizationActivity opens.
 */
package com.zallevio.eatsters.fragments.restaurants

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper

import com.zallevio.eatsters.R
import com.zallevio.eatsters.activities.tabs.ActiveOrdersStateViewModel
import com.zallevio.eatsters.common.activities.meal_customization.MealCustomizationActivity
import com.zallevio.eatsters.common.activities.order_tracking.OrderTrackingActivity
import com.zallevio.eatsters.common.adapter.nearby.data.MealDataModel
import com.zallevio.eatsters.common.analitics.EA
import com.zallevio.eatsters.common.api.ApiException
import com.zallevio.eatsters.common.api.requests.RestaurantRequest
import com.zallevio.eatsters.common.api.response.base.ApiResponse
import com.zallevio.eatsters.common.dialogs.AddMealDialog
import com.zallevio.eatsters.common.dialogs.AddMealDialogListener
import com.zallevio.eatsters.common.dialogs.PickupOptionAndTimeDialog
import com.zallevio.eatsters.common.dialogs.PickupOptionAndTimeDialogListener
import com.zallevio.eatsters.common.dialogs.location_settings.LocationUpdatesSettingsDialogListener
import com.zallevio.eatsters.common.dialogs.order_on_train.OrderOnTrainDialog
import com.zallevio.eatsters.common.dialogs.order_on_train.OrderOnTrainDialogListener
import com.zallevio.eatsters.common.events.ActionFindLocationEvent
import com.zallevio.eatsters.common.events.ActionKioskEvent
import com.zallevio.eatsters.common.events.MealDealEvent
import com.zallevio.eatsters.common.events.ReloadMealsData
import com.zallevio.eatsters.common.events.SwitchTabEvent
import com.zallevio.eatsters.common.fragments.MainViewModel
import com.zallevio.eatsters.common.fragments.all_restaurants.AllRestaurantsFragment
import com.zallevio.eatsters.common.fragments.base.ObservableFragment
import com.zallevio.eatsters.common.fragments.restaurant_details.RestaurantDetailsFragment
import com.zallevio.eatsters.common.fragments.restaurants.ActionState
import com.zallevio.eatsters.common.fragments.restaurants.GetLocationResult
import com.zallevio.eatsters.common.fragments.restaurants.LocationProvider
import com.zallevio.eatsters.common.fragments.restaurants.LocationProviderListener
import com.zallevio.eatsters.common.fragments.restaurants.showGpsOrNetworkIsDisabledDialog
import com.zallevio.eatsters.common.fragments.restaurants.showLocationPermissionEnableDialog
import com.zallevio.eatsters.common.fragments.restaurants.showMealDetailDialog
import com.zallevio.eatsters.common.fragments.restaurants.showWelcomeActivity
import com.zallevio.eatsters.common.helpers.UserHelper
import com.zallevio.eatsters.common.managers.order_state_manager.OrderStateManager
import com.zallevio.eatsters.common.model.Meal
import com.zallevio.eatsters.common.model.Restaurant
import com.zallevio.eatsters.common.model.hasTrain
import com.zallevio.eatsters.common.model.SearchType
import com.zallevio.eatsters.common.model.order_history.OrderHistory
import com.zallevio.eatsters.common.util.Dimens
import com.zallevio.eatsters.common.util.OrderEvent
import com.zallevio.eatsters.common.util.Preferences
import com.zallevio.eatsters.common.util.Toasts
import com.zallevio.eatsters.common.view.OnlyVerticalSwipeRefreshLayout
import com.zallevio.eatsters.common.view.SubscribeTextView
import com.zallevio.eatsters.fragments.TabsFragment
import com.zallevio.eatsters.fragments.TabsViewModel
import com.zallevio.eatsters.fragments.restaurant_filter.ActiveFilterViewHolder
import com.zallevio.eatsters.fragments.restaurant_filter.RestaurantFilterDialog
import com.zallevio.eatsters.fragments.restaurants.nearby.OnFollowClickListener
import com.zallevio.eatsters.fragments.restaurants.nearby.RestaurantsAdapter
import com.zallevio.eatsters.fragments.restaurants.nearby.RestaurantsAdapterDelegate
import com.zallevio.eatsters.fragments.restaurants.slider.OrderBubbleFragment
import com.zallevio.eatsters.helpers.CustomSnapHelper
import com.zallevio.eatsters.helpers.GoogleServicesHelper
import com.zallevio.eatsters.managers.ActiveOrdersState
import com.zallevio.eatsters.model.showIdentificationDialog
import com.zallevio.eatsters.model.showSearch
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.nex3z.notificationbadge.NotificationBadge

import java.util.Calendar

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView

/**
 * Acts as the callback target for the map, the location provider, the list adapter and several
 * dialogs, so most of its public overrides are entry points called from outside.
 */
class RestaurantsFragment : ObservableFragment(),
    OnMapReadyCallback,
    LocationProviderListener,
    RestaurantsAdapterDelegate,
    PickupOptionAndTimeDialogListener,
    LocationUpdatesSettingsDialogListener,
    OrderOnTrainDialogListener,
    OnFollowClickListener,
    AddMealDialogListener {
    /**
     * Stays null until onMapReady delivers the map, so every map access goes through a safe call.
     */
    internal var map: GoogleMap? = null
    var lastZoomedOffset = 0
    /**
     * Set only in the map-loaded callback and cleared in onDestroyView. canUpdateMap requires it,
     * so no camera update happens before the tiles of the current view's map have loaded.
     */
    private var isMapReady = false
    /**
     * When true, shouldUpdateMap returns false and onResume skips its own updateMap call.
     */
    var mapWasUpdated = false

    /**
     * Built once, the first time the list is set up, and reused to find which restaurant card is
     * currently snapped.
     */
    private var helper: SnapHelper? = null
    /**
     * Replaced with a fresh LinearLayoutManager every time setRestaurantsRecyclerView runs.
     */
    private var layoutManager: RecyclerView.LayoutManager? = null
    private var adapter: RestaurantsAdapter? = null

    /**
     * Scoped to this fragment. The main and tabs models below are shared with the activity, and
     * the active-orders model is obtained through Koin's sharedViewModel.
     */
    private val restaurantsViewModel by viewModels<RestaurantsViewModel>()
    private val mainViewModel by activityViewModels<MainViewModel>()
    private val tabsViewModel by activityViewModels<TabsViewModel>()
    private val activeOrdersViewModel by sharedViewModel<ActiveOrdersStateViewModel>()
    /**
     * A single shared provider. This fragment registers as its listener in getDeviceLocation and
     * deregisters in onStop and on a place search.
     */
    private val locationProvider: LocationProvider = LocationProvider.shared

    /**
     * Last device fix, from either a direct read or a listener update.
     */
    private var myLocation: Location? = null
    private var activeFiltersViewHolder: ActiveFilterViewHolder? = null

    lateinit var bottomSheetBehavior: CustomBottomSheetBehavior<ConstraintLayout>

    /**
     * Cleared by updateWithNewPrices.
     */
    private var isIdentificationDialogVisible = false

    /**
     * True only for the first onStart of this instance. The field lives on the instance, so a
     * recreated view does not set it back to true.
     */
    private var isAfterCreate = true

    /**
     * Falls back to 0.0 for both coordinates while no request has been made yet.
     */
    val latitude: Double get() = restaurantsViewModel.request?.latitude ?: 0.0
    val longitude: Double get() = restaurantsViewModel.request?.longitude ?: 0.0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_restaurants, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Created before configureViewAndActionListeners, which sets the reset button's listener
        // through this holder.
        activeFiltersViewHolder = ActiveFilterViewHolder(requireView().findViewById<RelativeLayout>(R.id.filtersContainer))
        // MapView needs its lifecycle forwarded by hand. onCreate must come before getMapAsync,
        // and the other lifecycle overrides below forward the matching calls.
        requireView().findViewById<MapView>(R.id.mapView)?.onCreate(savedInstanceState)
        requireView().findViewById<MapView>(R.id.mapView)?.getMapAsync(this)
        configureViewAndActionListeners()
        reloadFiltersView()
        EA.logEvent("nearbyScreen")
        // Observers use viewLifecycleOwner, so they are removed when the view is destroyed and
        // added again for a new view.
        startObserving()
    }

    override fun onStart() {
        super.onStart()
        requireView().findViewById<MapView>(R.id.mapView)?.onStart()
        // Paired with unregister in onStop, so the @Subscribe methods only receive events while
        // the fragment is started.
        EventBus.getDefault().register(this)

        // The first start always fetches the device location and resets the last address.
        if (isAfterCreate) {
            getDeviceLocation(true)
            isAfterCreate = false
        } else {
            val request = restaurantsViewModel.request
            // A request built from ActionFindLocationEvent has isUserLocation false. Returning to
            // the screen then keeps that chosen spot instead of jumping back to the device
            // location.
            if (request != null && request.isUserLocation) {
                getDeviceLocation()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Order state is refreshed first because changeShoppingCartVisibility below reads it.
        restaurantsViewModel.validateOrderState()
        isGooglePlayServicesAvailable()
        forceRefreshIfNeed()
        // Any stored discount other than 1 is reset to 1 and prices are recomputed. For example, a
        // stored 0.8 becomes 1, and updateWithNewPrices(1f) runs over the cached list.
        if (Preferences.getInstance(activity).discount != 1f) {
            Preferences.getInstance(activity).setDiscount(1f)
            updateWithNewPrices(1f)
        }
        changeShoppingCartVisibility()
        updateOrdersBadge()
        requireView().findViewById<MapView>(R.id.mapView)?.onResume()
        // The camera is recentred on the first restaurant only when it has not been updated
        // already and canUpdateMap holds.
        if (shouldUpdateMap()) {
            updateMap(0, true)
        }
        // Rebinds all rows so they show state that changed while the screen was away.
        adapter?.notifyDataSetChanged()
    }

    override fun onPause() {
        super.onPause()
        requireView().findViewById<MapView>(R.id.mapView)?.onPause()
    }

    override fun onStop() {
        super.onStop()
        requireView().findViewById<MapView>(R.id.mapView)?.onStop()
        // Stops location updates so no reload is started while the fragment is stopped.
        locationProvider.stopListenCurrentLocation(this)
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The map belongs to the view being destroyed, so readiness must be earned again by the
        // next view's map-loaded callback.
        isMapReady = false
        // The view is still reachable during onDestroyView, so requireView works here.
        requireView().findViewById<MapView>(R.id.mapView)?.onDestroy()
    }

    override fun onDestroy() {
        super.onDestroy()
        // the view is already gone here after onDestroyView
        view?.findViewById<MapView>(R.id.mapView)?.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        requireView().findViewById<MapView>(R.id.mapView)!!.onLowMemory()
    }

    /**
     * The map arrives asynchronously and may come after the view is gone. In that case the early
     * return drops it.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        if (view == null) {
            return
        }
        map = googleMap
        configureMapSettings()

        // Readiness is marked only once the map has loaded, not merely when the object exists.
        map?.setOnMapLoadedCallback {
            isMapReady = true
            // Bottom padding equal to the sheet height keeps the camera target inside the part of
            // the map that stays visible. For example, a 600 px sheet gives a bottom padding of
            // 600.
            if (isResumed && canUpdateMap()) {
                if (isBottomSheetVisible()) {
                    map?.let {
                        val bottomView: ConstraintLayout = requireView().findViewById(R.id.bottomSheet)
                        it.setPadding(0, 0, 0, bottomView.measuredHeight)
                    }
                } else {
                    map?.let {
                        it.setPadding(0, 0, 0, 0)
                    }
                }
                updateMap(0, true)
            }
        }
    }

    /**
     * Each listener fix reloads with isUserLocation true and forceGet false, so repeated fixes go
     * through the view model's ordinary reload path.
     */
    override fun currentLocationChanged(location: Location) {
        myLocation = location
        reloadWithCurrentLocation(location, true, false)
    }

    override fun showMealDetails(meal: Meal) {
        showMealDetailDialog(meal, false)
    }

    /**
     * Train restaurants first ask for a seat through OrderOnTrainDialog. didSelect then pushes the
     * details screen with the chosen seat.
     */
    override fun showRestaurantDetails(restaurant: Restaurant) {
        EA.logEvent("nearbySelectRestaurant")
        if (restaurant.hasTrain()) {
            showOrderOnTrainDialog(restaurant.id)
        } else {
            push(RestaurantDetailsFragment().apply {
                flowName = "nearbyRestaurantDetailsFlow"
                this.restaurant = restaurant
                restaurantId = restaurant.id
            })
        }
    }

    /**
     * Opens the restaurant with mealToSelect preset, so the details screen can select that meal on
     * arrival.
     */
    override fun showRestaurantDetailsAndSelectMeal(restaurant: Restaurant, mealId: Int) {
        push(RestaurantDetailsFragment().apply {
            restaurantId = restaurant.id
            mealToSelect = mealId
        })
    }

    override fun loadRestaurantMeals(restaurant: Restaurant) {
        restaurantsViewModel.reloadRestaurantMeals(restaurant)
    }

    /**
     * Chooses the message by runtime type: an Int goes to Toasts.errorToast, a String is shown as
     * is, and API errors show their code and message. Any other type only hides the loading
     * indicators.
     */
    private fun showError(errorMsg: Any) {
        hideLoading()
        when (errorMsg) {
            is Int ->
                Toasts.errorToast(activity, errorMsg)
            is String ->
                Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show()
            is ApiException ->
                Toast.makeText(activity, "Code: ${errorMsg.errorCode}, Msg: ${errorMsg.message}", Toast.LENGTH_LONG).show()
            is ApiResponse<*> ->
                Toast.makeText(activity, "Code: ${errorMsg.errorCode}, Msg: ${errorMsg.relevantErrorMsg()}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Runs on the main thread. It refreshes the order state and cart button, then posts the hint
     * so the layout pass has finished before the target view is checked.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: OrderEvent) {
        restaurantsViewModel.validateOrderState()
        changeShoppingCartVisibility()
        view?.post {
            // The image may have been detached by the time the post runs, and a showcase needs an
            // attached target.
            if (event.imageView.isAttachedToWindow && event.imageView.parent != null) {
                // singleUse gives the hint an id, which the library uses to show it only once.
                MaterialShowcaseView.Builder(requireActivity())
                    .setTarget(event.imageView)
                    .setDismissText(getString(R.string.got_it))
                    .setContentText(getString(R.string.demo_overlay_description))
                    .setDelay(300)
                    .singleUse("64")
                    .setMaskColour(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.colorAccentOverlay
                        )
                    )
                    .setDismissTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.yellow
                        )
                    )
                    .show()
            }
        }
    }

    private fun configureViewAndActionListeners() {
        // The sheet starts hidden but hideable. The draggable header is 36 dp converted to pixels.
        bottomSheetBehavior = CustomBottomSheetBehavior.from(requireView().findViewById<ConstraintLayout>(R.id.bottomSheet))
        bottomSheetBehavior.isHideable = true
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        bottomSheetBehavior.setDragableHeaderHeightInPx(Dimens.dpToPx(36).toFloat())
        // Resetting posts restaurantFilterApplyAction, which this fragment observes itself. That
        // reuses the same reload path as applying filters from the dialog.
        activeFiltersViewHolder?.resetFiltersButton?.setOnClickListener {
            restaurantsViewModel.resetFilters()
            tabsViewModel.restaurantFilterApplyAction.postValue(true)
        }

        requireView().findViewById<LinearLayout>(R.id.filterButtonContainer).setOnClickListener {
            showFilters()
        }
        requireView().findViewById<ImageButton>(R.id.filterButton).setOnClickListener {
            showFilters()
        }
        requireView().findViewById<ImageButton>(R.id.currentLocationBtn).setOnClickListener {
            currentLocationButtonTapped()
        }
        requireView().findViewById<ImageButton>(R.id.searchBtn).setOnClickListener {
            showSearch()
        }
        requireView().findViewById<RelativeLayout>(R.id.searchContainer).setOnClickListener {
            showSearch()
        }
        requireView().findViewById<RelativeLayout>(R.id.rlPay).setOnClickListener {
            shoppingCardButtonTapped()
        }
        requireView().findViewById<CardView>(R.id.cvSearchNearby).setOnClickListener {
            handleSearchNearby()
        }

        configureSwipeToRefresh()
        configureRecyclerView()

        requireView().findViewById<FloatingActionButton>(R.id.fabOpenBottomSheet).setOnClickListener {
            showBottomSheet()
        }

        requireView().findViewById<RelativeLayout>(R.id.activeOrderBubleContainer).setOnClickListener {
            onActiveBubleClick()
        }

        // Keeps the map padding, the search-here card and the camera consistent with the sheet's
        // visibility.
        bottomSheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // The snapped card's position, or 0 when there is no helper, layout manager or
                // snapped view.
                val currentRecyclerViewPosition = helper?.run { layoutManager?.let { findSnapView(it)?.run { layoutManager?.getPosition(this) } } } ?: 0
                // The sheet can be dragged only while the first restaurant is snapped, so dragging
                // does not compete with scrolling a list that is further down.
                bottomSheetBehavior.isDraggable = currentRecyclerViewPosition == 0

                // The sheet is showing, so the search-here card is hidden, the map is padded by
                // the sheet height, and the centre progress bar is hidden because the sheet's own
                // refresh spinner takes over.
                if (newState != BottomSheetBehavior.STATE_HIDDEN) {
                    requireView().findViewById<CardView>(R.id.cvSearchNearby)?.visibility = View.INVISIBLE
                    map?.let { map ->
                        map.setPadding(0, 0, 0, bottomSheet.measuredHeight)
                        updateMap(currentRecyclerViewPosition, true)
                    }
                    requireView().findViewById<ProgressBar>(R.id.loading)?.visibility = View.GONE
                } else {
                    requireView().findViewById<CardView>(R.id.cvSearchNearby)?.visibility = View.VISIBLE
                    map?.let { map ->
                        map.setPadding(0, 0, 0, 0)
                        updateMap(currentRecyclerViewPosition, true)
                    }
                }
            }
        })
    }

    /**
     * Exactly one active order opens its tracking screen with that id. With zero or several
     * orders, the app switches to the orders tab instead.
     */
    private fun onActiveBubleClick() {
        val state = activeOrdersViewModel.observeActiveOrdersState().value
        val orders = state?.orders() ?: listOf()
        if (orders.size == 1) {
            startActivity(
                Intent(
                    requireActivity(),
                    OrderTrackingActivity::class.java
                ).putExtra("ORDER_ID_KEY", orders.first().id)
            )
        } else {
            tabsViewModel.switchTabEvent.postValue(SwitchTabEvent(TabsFragment.TAB_ORDERS))
        }
    }

    private fun reloadFiltersView() {
        activeFiltersViewHolder?.updateWithFilters(restaurantsViewModel.activeFilters())
    }

    /**
     * Search filters are refreshed in the view model before the dialog opens, so the dialog sees
     * current values. Nothing happens without an activity.
     */
    private fun showFilters() {
        activity?.let {
            restaurantsViewModel.updateSearchFilters()
            RestaurantFilterDialog().show(it.supportFragmentManager)
        }
    }

    /**
     * Searches around the current camera centre. The Location is built with an empty provider name
     * only to carry the coordinates, and both isUserLocation and forceGet are true.
     */
    private fun handleSearchNearby() {
        map?.let {
            val target = it.cameraPosition.target
            val location = Location("")
            location.longitude = target.longitude
            location.latitude = target.latitude
            reloadWithCurrentLocation(location, true, true)
        }
    }


    /**
     * When a scroll settles, the camera follows the card that snapped into place.
     */
    private fun configureRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView)?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Scrolling needs an adapter, and setRestaurantsRecyclerView assigns helper
                    // and layoutManager before it sets one, so both are non-null here.
                    val view = helper!!.findSnapView(layoutManager!!)
                    if (view != null) {
                        val index = layoutManager!!.getPosition(view)
                        updateMap(index, true)
                    }
                }
            }
        })
    }

    /**
     * Pull-to-refresh repeats the last request. With no request yet, it just stops the spinner and
     * hides the progress bar.
     */
    private fun configureSwipeToRefresh() {
        requireView().findViewById<OnlyVerticalSwipeRefreshLayout>(R.id.swipeRefreshLayout)?.let {
            it.setOnRefreshListener {
                if (restaurantsViewModel.request != null) {
                    reloadLastRestaurantsRequest()
                } else {
                    requireView().findViewById<OnlyVerticalSwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
                    requireView().findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
                }
            }
            it.setColorSchemeColors(ContextCompat.getColor(requireContext(), R.color.colorAccent))
        }
    }

    /**
     * Reprices the cached list, or an empty list when nothing is loaded, with the given discount
     * factor.
     */
    internal fun updateWithNewPrices(discount: Float) {
        restaurantsViewModel.updateWithNewPrices(restaurants ?: listOf(), discount)
        isIdentificationDialogVisible = false
    }

    /**
     * Grey regular text with the placeholder string. It is shown when there is no address to
     * display.
     */
    private fun showSearchPlaceholder() {
        requireView().findViewById<TextView>(R.id.currentLocationLabel)?.let {
            it.setTextColor(color(R.color.searchPlaceHolder))
            it.setText(R.string.search_placeholder)
            it.typeface = Typeface.DEFAULT
        }
    }

    /**
     * Bold address text for the active request. showEmptyView chooses between this and the
     * placeholder.
     */
    private fun showCurrentRequestAddress(address: String) {
        requireView().findViewById<TextView>(R.id.currentLocationLabel)?.let {
            it.setTextColor(color(R.color.searchText))
            it.setText(address)
            it.typeface = Typeface.DEFAULT_BOLD
        }
    }

    private fun shouldUpdateMap(): Boolean {
        return !mapWasUpdated && canUpdateMap()
    }

    /**
     * A null list counts as empty. Both a non-empty list and a loaded map are required.
     */
    private fun canUpdateMap(): Boolean {
        return restaurants?.isNotEmpty() == true && isMapReady
    }

    /**
     * Steps are checked in order. A guest is sent to the welcome screen. A cart with no active
     * order for the listed restaurants does nothing. Otherwise, the identification dialog takes
     * priority over checkout.
     */
    private fun shoppingCardButtonTapped() {
        EA.logEvent("nearbyCheckoutTapped")
        if (!restaurantsViewModel.isUserLoggedIn()) {
            showWelcomeActivity()
            return
        }

        if (hasActiveOrderForCurrentList()) {
            if (restaurantsViewModel.shouldShowIdentificationDialog()) {
                showIdentificationDialog()
            } else {
                showShoppingCardActivity()
            }
        }
    }

    /**
     * A non-null restaurant id from the view model means a train seat must be chosen first. The
     * flag makes didSelect open checkout rather than the details screen.
     */
    fun showShoppingCardActivity() {
        restaurantsViewModel.shouldShowOrderOnTrainDialogBeforeMealCustomization()?.let {
            showOrderOnTrainDialog(it)
            restaurantsViewModel.wasShowedBeforeMealCustomization = true
        } ?: run {
            if(restaurantsViewModel.shouldShowPickupMethodAndTimeDialog()) {
                showPickupAndTimeDialog()
            }else {
                forceShowShoppingCardActivity()
            }
        }
    }

    private fun forceShowShoppingCardActivity() {
        // The flow name extra is "nearbyFlow", which is different from the flow names given to the
        // details screens.
        startActivity(Intent(activity, MealCustomizationActivity::class.java).also {
            it.putExtra("flow_name", "nearbyFlow")
        })
    }

    /**
     * The order manager is marked as set up right after the dialog is shown, before the user has
     * picked anything.
     */
    private fun showPickupAndTimeDialog() {
        PickupOptionAndTimeDialog().also {
            it.listener = this
            it.presettingsMode = true
        }.show(requireActivity().supportFragmentManager, "test")

        restaurantsViewModel.orderManager.orderPickupMethodAndTimeSetuped()
    }

    /**
     * timeOption.first is read as epoch milliseconds into a Calendar in the default time zone. The
     * String half is not used here.
     */
    override fun updatePickupAndTimeOption(timeOption: Pair<Long, String>) {
        val cal: Calendar = Calendar.getInstance( )
        cal.setTimeInMillis(timeOption.first)
        restaurantsViewModel.orderManager.requestedTime = cal
        forceShowShoppingCardActivity()
    }

    /**
     * Does nothing without a request. Otherwise it labels the job and reloads with forceGet true.
     */
    private fun reloadLastRestaurantsRequest() {
        restaurantsViewModel.request?.let {
            restaurantsViewModel.startJob("reloadLastRestaurantsRequest")
            restaurantsViewModel.reloadRestaurants(it, true)
        }
    }

    /**
     * Only fine location is checked. It returns false when the fragment has no activity.
     */
    internal fun checkLocationPermission(): Boolean {
        val result = activity?.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        return (result != null && result == PackageManager.PERMISSION_GRANTED)
    }

    private fun startObserving() {
        restaurantsViewModel.restaurantsListState.observe(viewLifecycleOwner, Observer { listState ->
            reloadFiltersView()
            when (listState) {
                is RestaurantsListState.Loading -> {
                    showLoading()
                }
                is RestaurantsListState.Error -> {
                    handleFetchRestaurantError(listState.code)
                }
                is RestaurantsListState.Empty -> {
                    hideLoading()
                    showEmptyView(true)
                    handleRestaurantsReloadSuccessfully(listOf())
                    showBottomSheet()
                }
                is RestaurantsListState.Success -> {
                    hideLoading()
                    showEmptyView(false)
                    handleRestaurantsReloadSuccessfully(listState.restaurants)
                    showBottomSheet()
                }
            }
        })

        // The pair holds the action state and the restaurant id.
        restaurantsViewModel.subscribeActionState.observe(viewLifecycleOwner, Observer { pair ->
            val state = pair.first
            if (state is ActionState.Error) {
                Toasts.errorToast(activity, state.code)
            } else if (state is ActionState.ServerError) {
                Toast.makeText(activity, R.string.operation_failed, Toast.LENGTH_SHORT).show()
            } else if (state is ActionState.Success) {
                // onItemClicked has already flipped isSubscribed, so the message matches the new
                // state. For example, a restaurant that just became subscribed gets the subscribe
                // message with its name.
                restaurants?.let { restaurants ->
                    val restaurantId = pair.second
                    restaurants.find { it.id == restaurantId }?.let {
                        val messageResourceId = if (it.isSubscribed) {
                            R.string.subscribe_to_restaurant_msg
                        } else {
                            R.string.unsubscribe_from_restaurant_msg
                        }
                        mainViewModel.snackBarMsgEvent.postValue(getString(messageResourceId, it.name))
                    }
                }
            }
        })

        // Every state other than Success shows the failure toast.
        restaurantsViewModel.claimRewardActionState.observe(viewLifecycleOwner, Observer {
            if (it is ActionState.Success) {
                Toast.makeText(activity, R.string.loyalty_points_successfuly_reseted, Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(activity, R.string.claiming_reward_not_successful, Toast.LENGTH_LONG).show()
            }
        })

        // Any order change rebinds child rows and updates the cart button.
        restaurantsViewModel.orderState.observe(viewLifecycleOwner, Observer {
            adapter?.reloadChildren()
            changeShoppingCartVisibility()
        })

        restaurantsViewModel.errorMsgState.observe(viewLifecycleOwner, Observer {
            showError(it)
        })

        tabsViewModel.mealDealEvent.observe(viewLifecycleOwner, Observer { mealDealEvent ->
            mealDealEvent?.let {
                // The event is stored, then consumed once by setRestaurantsRecyclerView after the
                // reload, which scrolls to it and clears it.
                restaurantsViewModel.setMealDealEvent(MealDealEvent(restaurantId = it.restaurantId,mealId =  it.mealId))
                restaurantsViewModel.reloadForMealDeal()
            }
        })

        tabsViewModel.searchAction.observe(viewLifecycleOwner, Observer { result ->
            when (result.searchType()) {
                SearchType.PLACE -> {
                    // Device location updates stop so a later fix cannot replace the chosen place.
                    locationProvider.stopListenCurrentLocation(this)
                    showCurrentRequestAddress(result.name)
                    restaurantsViewModel.handleSearchPlaceAction(result)
                }
                SearchType.RESTAURANT ->  {
                    EA.logEvent("searchMealOrRetaurantTapped")
                    result.restaurantId?.let {
                        // A mealId of -1 is passed when only a restaurant was picked.
                        restaurantsViewModel.handleSearchRestaurantAndMealAction(MealDealEvent(restaurantId = it, mealId = -1))
                    }
                }
                SearchType.MEAL -> {
                    EA.logEvent("searchMealOrRetaurantTapped")
                    result.restaurantId?.let {
                        restaurantsViewModel.handleSearchRestaurantAndMealAction(MealDealEvent(restaurantId = it, mealId = result.id.toInt()))
                    }
                }
                SearchType.TRAIN -> {
                    EA.logEvent("searchMealOrRetaurantTapped")
                    // A train result is expected to carry a restaurant id. The non-null assertion
                    // throws if it does not.
                    showOrderOnTrainDialog(result.restaurantId!!)
                }
                else -> {
                    // do nothing
                }
            }
        })

        // Repeats the last request with the current filters, then refreshes the chips.
        tabsViewModel.restaurantFilterApplyAction.observe(viewLifecycleOwner, Observer {
            reloadLastRestaurantsRequest()
            activeFiltersViewHolder?.updateWithFilters(restaurantsViewModel.activeFilters())
        })

        // The permission result arrives from the activity as a pair of requested permissions and
        // their grant results.
        tabsViewModel.locationPermissionChanged.observe(viewLifecycleOwner, Observer {
            onLocationPermissionsChanged(it.first, it.second)
        })

        // Search hits open the details screen under the search-result flow name, with the meal to
        // select.
        restaurantsViewModel.showRestaurantDetails.observe(viewLifecycleOwner, Observer {
            push(RestaurantDetailsFragment().apply {
                flowName = "searchResultFlow"
                restaurantId = it.restaurantId
                mealToSelect = it.mealId
            })
        })

        activeOrdersViewModel.observeActiveOrdersState().observe(viewLifecycleOwner, Observer {
            updateActiveOrdersBubble(it)
        })
    }

    /**
     * The helper updates the bubble container and returns an order history to slide in, or null
     * when there is none to show.
     */
    private fun updateActiveOrdersBubble(state: ActiveOrdersState) {
        val history = ActiveOrderBubbleViewHelper.updateState(requireView().findViewById<RelativeLayout>(R.id.activeOrderBubleContainer), state)
        if (history != null) {
            showNextBuble(history)
        }
    }

    /**
     * The slide animations are set only when a previous bubble is being replaced, so the first
     * bubble appears without one. commitAllowingStateLoss lets this run even after the state has
     * been saved.
     */
    fun showNextBuble(orderHistory: OrderHistory) {
        val newFragment: Fragment = OrderBubbleFragment().apply {
            this.orderHistory = orderHistory
        }

        val prevFragment = childFragmentManager.findFragmentById(R.id.bubbleContainer)
        childFragmentManager.beginTransaction().apply {
            setReorderingAllowed(true)
            if (prevFragment != null) {
                setCustomAnimations(R.anim.slide_show_slide_in_fom_right, R.anim.slide_show_slide_out_to_left)
            }
            replace(R.id.bubbleContainer, newFragment, "SlideFragment")
            commitAllowingStateLoss()
        }
    }

    private fun showOrderOnTrainDialog(restaurantId: Int) {
        OrderOnTrainDialog(requireActivity()).also {
            it.restaurantId = restaurantId
            it.listener = this
            it.show()
        }
    }

    /**
     * If the dialog was opened before checkout, the seat is stored in OrderStateManager, the flag
     * is cleared and checkout opens. Otherwise, the restaurant details open with the seat.
     */
    override fun didSelect(restaurant: Restaurant, vagonNumber: Int, placeNumber: Int) {
        if (restaurantsViewModel.wasShowedBeforeMealCustomization) {
            OrderStateManager.shared.let {
                it.setPlaceNumber(placeNumber)
                it.setVagonNumber(vagonNumber)
            }
            restaurantsViewModel.wasShowedBeforeMealCustomization = false
            forceShowShoppingCardActivity()
        } else {
            push(RestaurantDetailsFragment().apply {
                restaurantId = restaurant.id
                this.restaurant = restaurant
                this.placeNumber = placeNumber
                this.vagonNumber = vagonNumber
            })
        }

    }

    /**
     * The list and empty view are hidden while loading. The centre progress bar shows only when
     * the sheet is hidden, because otherwise the sheet's refresh spinner is enough.
     */
    private fun showLoading() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
        showEmptyView(false)
        requireView().findViewById<OnlyVerticalSwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = true
        requireView().findViewById<OnlyVerticalSwipeRefreshLayout>(R.id.swipeRefreshLayout)?.visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.loading).visibility = if (isBottomSheetVisible()) View.GONE else View.VISIBLE
    }

    private fun hideLoading() {
        requireView().findViewById<OnlyVerticalSwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
        requireView().findViewById<ProgressBar>(R.id.loading)?.visibility = View.GONE
    }

    /**
     * An error leaves the empty view up, with its search button as the way forward.
     */
    private fun handleFetchRestaurantError(code: Int) {
        hideLoading()
        Toasts.errorToast(activity, code)
        showEmptyView(true)
    }

    /**
     * The list is stored in the companion, so it is shared across instances and kept across view
     * recreation. The camera moves only while the fragment is resumed.
     */
    private fun handleRestaurantsReloadSuccessfully(restaurants: List<Restaurant>) {
        RestaurantsFragment.restaurants = restaurants
        setRestaurantsRecyclerView()
        changeShoppingCartVisibility()
        if (isResumed && canUpdateMap()) {
            updateMap(0, true)
        }
    }

    /**
     * Returns false when there is no activity to check with.
     */
    private fun isGooglePlayServicesAvailable(): Boolean {
        return activity?.let {
            GoogleServicesHelper.isGooglePlayServicesAvailable(it)
        } ?: false
    }

    /**
     * Returns early when a list exists and the force flag is not set. A missing list reloads even
     * without the flag. The flag is cleared so the next resume does not reload again.
     */
    private fun forceRefreshIfNeed() {
        if (restaurants != null && activity?.intent?.getBooleanExtra("force_refresh", false) != true) return
        activity?.intent?.putExtra("force_refresh", false)
        reloadLastRestaurantsRequest()
    }

    /**
     * Passes only the ids of the cached restaurants, or an empty list when none are loaded.
     */
    private fun hasActiveOrderForCurrentList(): Boolean {
        return restaurantsViewModel.hasActiveOrder(restaurants?.map { it.id } ?: listOf())
    }

    private fun changeShoppingCartVisibility() {
        if (hasActiveOrderForCurrentList()) {
            requireView().findViewById<RelativeLayout>(R.id.rlPay)?.visibility = View.VISIBLE
        } else {
            requireView().findViewById<RelativeLayout>(R.id.rlPay)?.visibility = View.GONE
        }

        // The badge update is posted so it runs after the current layout pass.
        view?.post {
            refreshCartInfo()
        }
    }

    /**
     * Both branches set the location label. The empty state always shows the placeholder, and a
     * non-empty address replaces it otherwise.
     */
    private fun showEmptyView(show: Boolean) {
        if (show) {
            showSearchPlaceholder()
            requireView().findViewById<LinearLayout>(R.id.llEmptyView).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
            requireView().findViewById<OnlyVerticalSwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false

            // The listener is set again each time the empty view is shown.
            requireView().findViewById<Button>(R.id.bEmptyView).setOnClickListener {
                showSearch()
            }
        } else {
            val address = restaurantsViewModel.request?.address

            if (!address.isNullOrEmpty()) {
                showCurrentRequestAddress(address)
            } else {
                showSearchPlaceholder()
            }
            requireView().findViewById<LinearLayout>(R.id.llEmptyView).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.rlMapView).visibility = View.VISIBLE
        }
    }

    private fun updateOrdersBadge() {
    }

    private fun refreshCartInfo() {
        // Animation is turned off, so the count changes without an animation.
        requireView().findViewById<NotificationBadge>(R.id.orderItemsBadge)?.animationEnabled = false
        val orderAmount = restaurantsViewModel.orderAmount()
        requireView().findViewById<NotificationBadge>(R.id.orderItemsBadge)?.setNumber(orderAmount)
    }

    /**
     * Rebuilds the adapter for the cached list each time new results arrive.
     */
    private fun setRestaurantsRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView)?.visibility = if (restaurants.isNullOrEmpty()) View.GONE else View.VISIBLE
        layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.recyclerView)?.layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.recyclerView)?.setHasFixedSize(true)

        // The previous adapter is invalidated before it is replaced.
        adapter?.invalidate()
        // the snap helper is made once, when no adapter was created yet, and attached to the list
        // of the current view (a recreated view has a new one; the same list is kept as it is)
        if (adapter == null) {
            helper = CustomSnapHelper()
        }
        helper?.attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.recyclerView))
        adapter = RestaurantsAdapter(
            restaurants ?: listOf(),
            this,
            requireContext(),
            requireView().findViewById(R.id.recyclerView)
        )
        adapter?.delegate = this

        // A pending meal-deal event is scrolled to and then cleared, so it is applied only once.
        restaurantsViewModel.getMealDealEvent()?.let { event ->
            adapter?.scrollToRestaurantMeal(event.restaurantId, event.mealId)
            restaurantsViewModel.setMealDealEvent(null)
        }

        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        adapter?.notifyDataSetChanged()

        // The follow hint is scheduled only for logged-in users with at least one row, one second
        // after setup.
        if (UserHelper.isUserLoggedIn() && adapter!!.itemCount > 0) {
            Handler().postDelayed({ showHintViewToFollowButton() }, 1000)
        }

    }

    /**
     * Points at the follow button of the first visible row, under its own single-use id.
     */
    private fun showHintViewToFollowButton() {
        activity?.let {
            // The view may be gone by now, e.g. when a restaurant was opened within the delay.
            view?.findViewById<RecyclerView>(R.id.recyclerView)?.let { recyclerView ->
                if (recyclerView.childCount > 0) {
                    MaterialShowcaseView.Builder(it)
                            .setTarget(recyclerView.getChildAt(0).findViewById(R.id.tvFollow))
                            .setDismissText(R.string.ok)
                            .setContentText(R.string.follow_showcase)
                            .setDelay(500)
                            .singleUse("68")
                            .setMaskColour(ContextCompat.getColor(requireContext(), R.color.colorAccentOverlay))
                            .setDismissTextColor(ContextCompat.getColor(requireContext(), R.color.yellow))
                            .show()
                }
            }
        }
    }

    /**
     * The provider is stopped first so a second registration cannot stack on an existing one. Each
     * result leads to exactly one action.
     */
    private fun getDeviceLocation(resetLastAddress: Boolean = false) {
        locationProvider.stopListenCurrentLocation(this)
        val result = locationProvider.getDeviceLocation()
        if (result is GetLocationResult.RequestPermission) {
            requestLocationPermissions()
        } else if (result is GetLocationResult.LocaionManagerError) {
            showLocationPermissionEnableDialog()
        } else if (result is GetLocationResult.WaitingToObtainLocation) {
            locationProvider.startListenCurrrentLocation(this)
            Toast.makeText(requireContext(), getString(R.string.find_location), Toast.LENGTH_LONG).show()
        } else if (result is GetLocationResult.LocationServiceDisabled) {
            showGpsOrNetworkIsDisabledDialog()
        } else if (result is GetLocationResult.Success) {
            // An immediate fix reloads at once, and listening continues for later changes.
            myLocation = result.location
            myLocation?.let { reloadWithCurrentLocation(it, true, resetLastAddress) }
            locationProvider.startListenCurrrentLocation(this)
        }
    }

    /**
     * isUserLocation is passed on the request, and forceGet is passed through to
     * reloadRestaurants.
     */
    private fun reloadWithCurrentLocation(location: Location, isUserLocation: Boolean = false, forceGet: Boolean) {
        restaurantsViewModel.startJob("reloadWithCurrentLocation")
        restaurantsViewModel.reloadRestaurants(RestaurantRequest(location.latitude, location.longitude, isUserLocation = isUserLocation), forceGet)
    }

    private fun requestLocationPermissions() {
        activity?.let {
            locationProvider.requestLocationPermissions(it)
        }
    }

    private fun currentLocationButtonTapped() {
        getDeviceLocation(true)
    }

    /**
     * Checking the state first avoids setting the same state again.
     */
    fun showBottomSheet() {
        if (bottomSheetBehavior.state != BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    fun hideBottomSheet() {
        if (bottomSheetBehavior.state != BottomSheetBehavior.STATE_HIDDEN) {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        }
    }

    /**
     * Collapsed and expanded both count as visible. Only the hidden state does not.
     */
    fun isBottomSheetVisible(): Boolean {
        return bottomSheetBehavior.state != BottomSheetBehavior.STATE_HIDDEN
    }

    /**
     * Only the first grant result is checked. On a grant, the saved address is cleared and a new
     * location fetch starts.
     */
    private fun onLocationPermissionsChanged(permissions: Array<String>, grantResults: IntArray) {
        if (permissions.isNotEmpty() && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            Preferences.getInstance(activity).address = ""
            getDeviceLocation()
            // Turning on the my-location layer can throw. Any exception leads to the
            // location-disabled dialog.
            try {
                map?.isMyLocationEnabled = true
                requireView().findViewById<RelativeLayout>(R.id.rlMapView)?.visibility = View.VISIBLE
            } catch (e: Exception) {
                showGpsOrNetworkIsDisabledDialog()
            }
        } else {
            showLocationPermissionEnableDialog()
        }
    }

    /**
     * A chosen spot is loaded with isUserLocation false and forceGet true, so onStart will not
     * replace it with the device location.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFindLocationAction(event: ActionFindLocationEvent) {
        val location = Location("")
        location.longitude = event.longitude
        location.latitude = event.latitude
        reloadWithCurrentLocation(location, false, true)
    }

    /**
     * Away from the first restaurant, back scrolls the list to the top and is consumed. At the
     * first restaurant, back is handled by the parent.
     */
    override fun onBackPressed(): Boolean {
        return if (currentRestaurantPosition() == 0) {
            super.onBackPressed()
        } else {
            adapter?.scrollToTop()
            true
        }
    }

    /**
     * Returns 0 when there is no layout manager, helper or snapped view.
     */
    private fun currentRestaurantPosition(): Int {
        layoutManager?.let {
            helper?.findSnapView(it)?.let { view ->
                return it.getPosition(view)
            }
        }
        return 0
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onKioskAction(action: ActionKioskEvent) {
        presentModally(AllRestaurantsFragment().apply {
            kioskId = action.kioskId
        })
    }

    override fun applyLocationUpdatesSettings() {
        currentLocationButtonTapped()
    }

    /**
     * The flag is flipped locally before the request, and the view model receives the new value
     * along with the row's views.
     */
    override fun onItemClicked(view: SubscribeTextView, progressBar: ProgressBar, restaurant: Restaurant) {
        restaurant.isSubscribed = !restaurant.isSubscribed
        restaurantsViewModel.handleSubscribeAction(view, progressBar, restaurant, restaurant.isSubscribed)
    }

    override fun selectMeal(model: MealDataModel) {
        val dialog = AddMealDialog(requireContext(), model)
        dialog.listener = this
        dialog.show()
    }

    /**
     * Toggles the meal's selection, then posts ReloadMealsData with the restaurant id so
     * subscribers can reload that restaurant's meals.
     */
    override fun addMealToBasket(mealDataModel: MealDataModel) {
        mealDataModel.toggleSelection()
        Log.d("addMealToBasket", "mealChecked: ${mealDataModel.restaurant.id}")
        EventBus.getDefault().post(ReloadMealsData(mealDataModel.restaurant.id))
    }

    companion object {
        /**
         * Shared by every instance and outlives this fragment's view. It stays null until the
         * first result arrives.
         */
        internal var restaurants: List<Restaurant>? = null
    }
}
