/*
 * Shows one restaurant's header, meal list and category bar, and starts the ordering flow from
 * there. The fragment observes RestaurantDetailsViewModel: a fetched restaurant is drawn at once
 * with configureViewState, then its meals are requested and the view is drawn again when they
 * arrive, while skeletons and the refresh indicator cover the loading phases. The fetched
 * Restaurant is cached in the restaurant field and changed in place (meals, subscription flag,
 * prices), so every observer and delegate callback reads that same object. A TimerExecutor
 * callback refreshes visible happy-hour cells and is stopped in onPause and whenever no happy-hour
 * rows remain. Tapping the cart runs a chain of checks (login, active order, identification
 * dialog, train seat, pickup option and time) before MealCustomizationActivity opens.
 */
package com.zallevio.eatsters.common.fragments.restaurant_details

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.zallevio.eatsters.common.DependencyProvider
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.activities.meal_customization.MealCustomizationActivity
import com.zallevio.eatsters.common.adapter.MealCategoryAdapterDelegate
import com.zallevio.eatsters.common.adapter.legacy.MealCategoryAdapter
import com.zallevio.eatsters.common.adapter.nearby.data.MealDataModel
import com.zallevio.eatsters.common.adapter.restaurant_details.RestaurantDetailsAdapter
import com.zallevio.eatsters.common.adapter.restaurant_details.RestaurantDetailsAdapterDelegate
import com.zallevio.eatsters.common.adapter.restaurant_details.cells.RestaurantDetailsMealCell
import com.zallevio.eatsters.common.adapter.restaurant_details.cells.RestaurantInfoCell
import com.zallevio.eatsters.common.adapter.restaurant_details.cells.RestaurantLogoCell
import com.zallevio.eatsters.common.adapter.restaurant_details.data.RestaurantHeaderViewmodel
import com.zallevio.eatsters.common.analitics.EA
import com.zallevio.eatsters.common.dialogs.AddMealDialog
import com.zallevio.eatsters.common.dialogs.AddMealDialogListener
import com.zallevio.eatsters.common.dialogs.PickupOptionAndTimeDialog
import com.zallevio.eatsters.common.dialogs.PickupOptionAndTimeDialogListener
import com.zallevio.eatsters.common.dialogs.SelfServiceInfoDialog
import com.zallevio.eatsters.common.dialogs.SelfServiceInfoDialogListener
import com.zallevio.eatsters.common.dialogs.invites.InviteDialogViewModel
import com.zallevio.eatsters.common.dialogs.order_on_train.OrderOnTrainDialog
import com.zallevio.eatsters.common.dialogs.order_on_train.OrderOnTrainDialogListener
import com.zallevio.eatsters.common.fragments.MainViewModel
import com.zallevio.eatsters.common.fragments.base.EatsterDialogs
import com.zallevio.eatsters.common.fragments.base.ObservableFragment
import com.zallevio.eatsters.common.fragments.restaurants.ActionState
import com.zallevio.eatsters.common.fragments.restaurants.showMealDetailDialog
import com.zallevio.eatsters.common.fragments.restaurants.showWelcomeActivity
import com.zallevio.eatsters.common.helpers.RestaurantHelper
import com.zallevio.eatsters.common.managers.order_state_manager.OrderStateManager
import com.zallevio.eatsters.common.managers.order_state_manager.PickupOptionType
import com.zallevio.eatsters.common.model.Restaurant
import com.zallevio.eatsters.common.model.hasTrain
import com.zallevio.eatsters.common.model.isDigitalMenuMode
import com.zallevio.eatsters.common.model.isRestaurantHasSelfService
import com.zallevio.eatsters.common.model.updateMealPrices
import com.zallevio.eatsters.common.util.Dimens
import com.zallevio.eatsters.common.util.TimerExecutor
import com.zallevio.eatsters.common.util.Toasts
import com.zallevio.eatsters.common.util.hide
import com.zallevio.eatsters.common.util.show
import com.faltenreich.skeletonlayout.Skeleton
import com.faltenreich.skeletonlayout.SkeletonConfig
import com.faltenreich.skeletonlayout.applySkeleton
import kotlinx.android.synthetic.main.fragment_restaurant_details.*
import kotlinx.android.synthetic.main.fragment_restaurant_details.view.*
import java.lang.ref.WeakReference
import java.util.Calendar
import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.LinearLayout

class RestaurantDetailsFragment:
    ObservableFragment(),
    RestaurantDetailsAdapterDelegate,
    MealCategoryAdapterDelegate,
    PickupOptionAndTimeDialogListener,
    OrderOnTrainDialogListener,
        AddMealDialogListener,
    SelfServiceInfoDialogListener
{

    // Lets the self-service info dialog open at most once for this fragment instance. The flag is
    // not written to the saved state, so a recreated fragment can show the dialog again.
    private var wasSelfServiceDialogShowed: Boolean = false

    var restaurantId: Int = 0
    var couponCode: String? = null
    var inviteModel: InviteDialogViewModel? = null
    var areMealsLoaded: Boolean = false
    // Seat data for a train order. The value -1 means no place or wagon has been chosen, and every
    // check in this class tests for >= 0.
    var placeNumber: Int = -1
    var vagonNumber: Int = -1
    var pickupOption: String? = null
    var pickupTime: Long? = null
    var categoryId: Int? = null
    // Picks which handler a restaurant load error gets. It is cleared by the first Fetched or
    // Error state.
    var isFirstLoad: Boolean = true


    // - MARK: view model
    private val restaurantDetailsViewModel: RestaurantDetailsViewModel by viewModels {
        RestaurantDetailsViewModelFactory(restaurantId)
    }

    private val mainViewModel: MainViewModel by activityViewModels()

    // - MARK: life cycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EA.screenView("restaurantDetails", flowName)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Restores state only when the caller has not already set an id. If no pickup time was
        // saved, Bundle.getLong returns 0, so pickupTime becomes 0 here rather than null.
        // categoryId, mealToSelect and inviteModel are not restored.
        if (savedInstanceState != null && restaurantId == 0) {
            restaurantId = savedInstanceState.getInt(RESTAURANT_ID_KEY)
            placeNumber = savedInstanceState.getInt(PLACE_NUMBER_KEY, -1)
            vagonNumber = savedInstanceState.getInt(VAGON_NUMBER, -1)
            pickupOption = savedInstanceState.getString(PICKUP_OPTION_KEY)
            pickupTime = savedInstanceState.getLong(PICKUP_TIME_KEY)
            couponCode = savedInstanceState.getString(COUPON_CODE_KEY)
        }

        // If this instance still holds a restaurant from an earlier view, that cached data is
        // drawn at once, before the view model delivers a new state.
        restaurant?.let { configureViewState(it) }

        startObserving()
        hideKeyboard()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_restaurant_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Listeners are attached here because the synthetic view references can only be resolved
        // once the view exists.
        configureUserActions()
        configureSwipeToRefresh()
    }

    override fun onPause() {
        super.onPause()
        // Stops the happy-hour ticks while the fragment is paused. onResume restarts them through
        // startTimerIfNeed.
        invalidateTimer()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(RESTAURANT_ID_KEY, restaurantId)
        outState.putInt(PLACE_NUMBER_KEY, this.placeNumber)
        outState.putInt(VAGON_NUMBER, this.vagonNumber)
        outState.putString(PICKUP_OPTION_KEY, this.pickupOption)
        // The pickup time is written only when one is set, which is why a restore without it reads
        // the Bundle default of 0.
        this.pickupTime?.let {
            outState.putLong(PICKUP_TIME_KEY, it)
        }
        outState.putString(COUPON_CODE_KEY, this.couponCode)
    }

    // - MARK: user actions
    fun configureUserActions() {
        // rlPay is reached through a safe call, while the other views are dereferenced directly
        // and must exist in the layout.
        rlPay?.setOnClickListener { shoppingCardButtonTapped() }
        notificationIcon.setOnClickListener { toggleRestaurantSubscription() }
        toolbar.setNavigationOnClickListener { closeFragment () }
        tvFollow.setOnClickListener { toggleRestaurantSubscription() }
    }

    // Flips the subscription flag first, before the server answers. The subscribeActionState
    // observer calls revertSubscribeState if the request fails, which flips the flag back.
    private fun toggleRestaurantSubscription() {
        restaurant?.let {
            it.isSubscribed = !it.isSubscribed
            this.restaurantDetailsViewModel.handleSubscribeAction(it.id, it.isSubscribed)
            updateNotificationIcon(it.isSubscribed)
        }
    }

    fun updateNotificationIcon(subscribed: Boolean) {
        if (subscribed) {
            notificationIcon.setImageResource(R.drawable.bell_icon_subscribed)
        } else {
            notificationIcon.setImageResource(R.drawable.bell_icon)
        }
        tvFollow.init(subscribed)
    }

    // - MARK: from view model
    fun startObserving() {

        // Restaurant load states. Loading covers both the header and the meal list with skeletons.
        // Fetched clears only the header skeleton, because the meal skeleton stays up until the
        // meals observer gets its own result.
        this.restaurantDetailsViewModel.restaurant().observe(viewLifecycleOwner, Observer { state ->
            when (state) {

                is RestaurantViewState.Loading -> {
                    if (state.show) {
                        this.showHeaderSkeleton()
                        this.showMealsSkeleton()
                        this.showLoading()
                    } else {
                        this.hideLoading()
                    }
                }

                is RestaurantViewState.Error -> {
                    // Only an error of the first load gets the blocking dialog that pops the
                    // screen. Any answer clears isFirstLoad, and later errors go to showError.
                    if (this.isFirstLoad) {
                        this.isFirstLoad = false
                        AlertDialog.Builder(this.requireContext())
                                .setTitle(R.string.dialog_restaurant_detail_not_loaded_title)
                                .setMessage(R.string.dialog_restaurant_detail_not_loaded_text)
                                .setPositiveButton(getString(R.string.ok), { _, _ ->
                                    navigation()?.pop()
                                }).show()
                    } else {
                        showError(state.message)
                    }

                    this.hideLoading()
                    this.hideHeaderSkeleton()
                    this.hideMealsSkeleton()
                }

                is RestaurantViewState.Fetched -> {
                    this.isFirstLoad = false
                    this.hideLoading()
                    this.hideHeaderSkeleton()

                    val fetchedRestaurant = state.restaurant

                    // areMealsLoaded is reset before drawing. With meals still empty,
                    // configureViewState then keeps the list area visible instead of the empty
                    // state, until the meals observer sets the flag to true.
                    this.areMealsLoaded = false
                    this.configureViewState(fetchedRestaurant)
                    this.restaurantDetailsViewModel.reloadRestaurantMeals(fetchedRestaurant)
                    this.startTimerIfNeed()

                    // A train restaurant asks for a seat whenever either the place or the wagon is
                    // missing. For example, place 5 with wagon -1 still opens the dialog.
                    // Otherwise the self-service notice is checked only when a place number is
                    // known.
                    if (state.restaurant.hasTrain() && (placeNumber < 0 || vagonNumber < 0) ) {
                        showOrderOnTrainDialog(state.restaurant)
                    }
                    else if (placeNumber >= 0) {
                        showSelfServiceInfoDialogIfNeed()
                    }

                }
            }
        })

        this.restaurantDetailsViewModel.meals().observe(viewLifecycleOwner, Observer { state ->
            when (state) {

                is RestaurantMealViewState.Loading -> {
                    if (state.show) {
                        this.showLoading()
                    } else {
                        this.hideLoading()
                    }
                }

                is RestaurantMealViewState.Error -> {
                    this.hideMealsSkeleton()
                    this.showError(state.message)
                }

                is RestaurantMealViewState.Fetched -> {
                    this.hideLoading()
                    this.hideMealsSkeleton()

                    // The meals are attached to the cached restaurant and the view is drawn again,
                    // now with areMealsLoaded set, so an empty result shows the empty state.
                    // Without a cached restaurant, showError(-1) falls through to the generic
                    // error toast, because -1 is not 404.
                    val leRestaurant = this.restaurant
                    if (leRestaurant != null) {
                        leRestaurant.meals = state.meals
                        this.areMealsLoaded = true
                        RestaurantHelper.processRestaurant(leRestaurant)
                        configureViewState(leRestaurant)
                    } else {
                        this.showError(-1)
                    }
                    this.startTimerIfNeed()
                }
            }
        })

        // Any order change can alter the cart button, the badge and the selection marks in both
        // lists, so all of them are refreshed.
        this.restaurantDetailsViewModel.orderState.observe(viewLifecycleOwner, Observer {
            this.updateShoppingCardVisibility()
            this.adapter?.notifyDataSetChanged()
            this.categoryAdapter?.notifyDataSetChanged()
        })

        this.restaurantDetailsViewModel.subscribeActionState.observe(viewLifecycleOwner, Observer {
            when(it) {
               is ActionState.Error -> {
                   Toasts.errorToast(activity, it.code)
                   revertSubscribeState()
               }
               is ActionState.ServerError -> {
                   Toast.makeText(activity, R.string.operation_failed, Toast.LENGTH_SHORT).show()
                   revertSubscribeState()
               }
               is ActionState.Success -> {
                   // isSubscribed already holds the new value at this point, so it chooses between
                   // the subscribe message and the unsubscribe message, and the restaurant name is
                   // filled into that string.
                   this.restaurant?.let {
                       val resoure = if (it.isSubscribed) {
                           R.string.subscribe_to_restaurant_msg
                       } else {
                           R.string.unsubscribe_from_restaurant_msg
                       }
                       this.mainViewModel.snackBarMsgEvent.postValue(getString(resoure, it.name))
                   }
               }
            }
        })
        // Every state other than Success, including both error kinds, shows the same failure
        // toast.
        this.restaurantDetailsViewModel.claimRewardActionState.observe(viewLifecycleOwner, Observer {
            when(it) {
                is ActionState.Success -> {
                    Toast.makeText(activity, R.string.loyalty_points_successfuly_reseted, Toast.LENGTH_LONG).show()
                }
                else -> {
                    Toast.makeText(activity, R.string.claiming_reward_not_successful, Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    // The self-service dialog callback has no effect here, because the shown flag is already set
    // when the dialog opens.
    override fun understandAction() {}

    // Shows the self-service notice only if the restaurant offers self service for the current
    // wagon, the notice has not been shown yet, and the restaurant is not in digital menu mode.
    fun showSelfServiceInfoDialogIfNeed(){
        restaurant?.let {
            // vagonNumber is -1 without a wagon, which isRestaurantHasSelfService takes as null.
            if (it.isRestaurantHasSelfService(vagonNumber.takeIf { wagon -> wagon >= 0 })
                && !wasSelfServiceDialogShowed
                && !it.isDigitalMenuMode) {
                val dialog = SelfServiceInfoDialog(requireContext())
                dialog.listener = this
                dialog.show()
                wasSelfServiceDialogShowed = true
            }
        }
    }

    // expandedBusinessHours is kept across calls to configureViewState, so a new load keeps the
    // open hours expanded or collapsed as they were. isEmptyState records whether the empty-state
    // layout is showing, and configureHeader reads it when the hours are toggled.
    var expandedBusinessHours: Boolean = false
    var restaurant: Restaurant? = null
    var skeleton: Skeleton? = null
    var categoriesSkeleton: Skeleton? = null
    var isEmptyState: Boolean = false

    // - MARK: Happy Hour
    var timer: TimerExecutor? = null

    // Stops and discards the timer, so the next call to timer() builds a new one.
    fun invalidateTimer()
    {
        timer?.stop()
        timer = null
    }

    // Builds the timer lazily. On each tick it asks the adapter for its happy-hour rows as pairs
    // of position and model. When that list is null or empty the timer stops itself, and otherwise
    // every row is updated. The interval passed to TimerExecutor is 1_000.
    fun timer(): TimerExecutor?
    {

        if (timer == null) {
            timer = TimerExecutor({
                val indexes = this.adapter?.getHappyHoursIndexes()
                if (indexes.isNullOrEmpty()) {
                    this.invalidateTimer()
                } else {
                    indexes.forEach { this.updateMeal(it.first, it.second) }
                }
            }, 1_000)
        }

        return timer
    }

    fun updateMeal(index:Int, model: MealDataModel) {
        // An expired happy hour shows "00:00", and deactivateHappyHour runs as that text is
        // chosen, before the cell is touched.
        val text = if (!model.hasActiveHappyHour()) {
            "00:00"
            .also { model.deactivateHappyHour() }
        } else {
            model.happyHourTimeLeft()
        }

        // The view work is posted to the list, so it runs on the list's thread whatever thread the
        // timer ticks on. findViewHolderForAdapterPosition returns null for a row that is off
        // screen, and such a row is skipped until it is drawn again.
        this.view?.list?.post {
            this.view?.list?.let {
                it.findViewHolderForAdapterPosition(index)?.let {
                    Log.d("HappyHour", "Tick")
                    // A row that is still in happy hour gets only its countdown text. Any other
                    // row is configured again in full, so its normal state comes back.
                    if (model.isHappyHour) {
                        (it as? RestaurantDetailsMealCell)?.updateHappyHourText(text)
                    } else {
                        (it as? RestaurantDetailsMealCell)?.configureState()
                    }
                }
            }
        }
    }

    // Runs after every event that can add or remove happy-hour rows: loads, category changes and
    // resume. Without happy hours the timer is torn down instead of being left idle.
    fun startTimerIfNeed()
    {
        if(this.adapter?.hasHappyHour == true) {
            this.timer()?.start()
        } else {
            this.invalidateTimer()
        }
    }

    // - MARK: user actions

    fun revertSubscribeState() {
        restaurant?.let {
            it.isSubscribed = !it.isSubscribed
            updateNotificationIcon(it.isSubscribed)
        }
    }

    // Accepts a server code or a message. Code 404 opens the blocking not-found dialog, any other
    // Int goes to the error toast, and a String is shown as a long toast. Null and every other
    // type only stop the refresh indicator.
    private fun showError(error: Any?) {
        hideLoading()
        when (error) {
            is Int -> {
                if (error == 404) {
                    showNotFoundDialog()
                } else {
                    Toasts.errorToast(activity, error)
                }
            }
            is String -> {
                Toast.makeText(activity, error, Toast.LENGTH_LONG).show()
            }
        }
    }

    // Each call places a new skeleton over the meal list and the category bar, with 4 and 10
    // placeholder rows and corner radii of 8dp and 50dp. The references are replaced, so only the
    // latest skeletons can be hidden later.
    private fun showMealsSkeleton() {
        this.skeleton = list.applySkeleton(
                R.layout.item_restaurant_details_meal_skeleton_cell,
                4,
                SkeletonConfig.default(list.context).apply {
                    shimmerDurationInMillis = 2_000
                    maskCornerRadius = Dimens.dpToPx(8).toFloat()
                })

        this.skeleton?.showSkeleton()

        this.categoriesSkeleton = rvCategories.applySkeleton(
                R.layout.item_categories_skeleton_cell,
                10,
                SkeletonConfig.default(list.context).apply {
                    shimmerDurationInMillis = 2_000
                    maskCornerRadius = Dimens.dpToPx(50).toFloat()
                })

        this.categoriesSkeleton?.showSkeleton()
    }

    // The references are nulled after showOriginal, so a second hide does nothing. Both load-error
    // paths and the meals Fetched state call this.
    fun hideMealsSkeleton() {
        this.skeleton?.showOriginal()
        this.skeleton = null
        this.categoriesSkeleton?.showOriginal()
        this.categoriesSkeleton = null
    }

    // The open-hours list is hidden while the header skeleton shimmers, and hideHeaderSkeleton
    // shows it again.
    fun showHeaderSkeleton() {
        this.workItemsList.hide()
        this.skeletonHeader.show()
        this.skeletonHeader.showSkeleton()
    }

    private fun hideHeaderSkeleton() {
        this.skeletonHeader.hide()
        this.skeletonHeader.showOriginal()
        this.workItemsList.show()
    }

    // The refresh indicator doubles as the loading spinner for both loads. It is reached through
    // view?, so a call made after the view is gone has no effect.
    private fun showLoading() {
        this.view?.swipe_refresh_layout?.isRefreshing = true
    }

    private fun hideLoading() {
        this.view?.swipe_refresh_layout?.isRefreshing = false
    }


    private fun configureSwipeToRefresh() {
        // A pull to refresh reloads the whole restaurant, which leads through Fetched to a new
        // meals request.
        this.swipe_refresh_layout.setOnRefreshListener { this.restaurantDetailsViewModel.load() }
    }

    // - MARK: view configuration
    private fun configureViewState(restaurant: Restaurant) {

        // The given restaurant becomes the cached one, and prices are reset with multiplier 1F. A
        // discount chosen in the identification dialog is applied later through
        // updateWithNewPrices.
        this.restaurant = restaurant
        restaurant.updateMealPrices(true, 1F)

        this.titleLabel.text = restaurant.name

        val viewModel = RestaurantHeaderViewmodel(restaurant, this.expandedBusinessHours)
        RestaurantLogoCell(this.view?.restaurantHeader!!).configure(viewModel)

        val meals = restaurant.meals
        // When meals exist, the list and the menu are shown and rebuilt. A new MealCategoryAdapter
        // is made on every call, and the meal and category preselection run after the adapters are
        // in place.
        if (!meals.isNullOrEmpty()) {
            this.isEmptyState = false;
            this.emptyStateContainer.visibility = View.GONE
            this.swipe_refresh_layout.visibility = View.VISIBLE
            this.menuContainer.visibility = View.VISIBLE
            val mealsDataList = meals.map { meal ->
                MealDataModel(
                        restaurant = restaurant,
                        meal = meal)
            }.toMutableList()

            this.configureAdapter(mealsDataList)

            this.categoryAdapter = MealCategoryAdapter(restaurant.allCategories, this.context, this, restaurant.id)
            this.rvCategories.adapter = this.categoryAdapter
            this.preselectMealINeed()
            this.preselectCategory()
        }
        else {
            // Empty meals mean two things. Before the meals load finishes (areMealsLoaded false),
            // the list and menu stay visible for the skeleton. After it finishes, only the
            // empty-state container is shown.
            this.isEmptyState = this.areMealsLoaded
            this.emptyStateContainer.visibility = if (this.areMealsLoaded) View.VISIBLE else View.GONE
            this.swipe_refresh_layout.visibility = if (this.areMealsLoaded) View.GONE else View.VISIBLE
            this.menuContainer.visibility = if (!this.areMealsLoaded) View.VISIBLE else View.GONE
        }
        // This call always uses the non-empty header sizes. Only toggleWorkTimeList passes the
        // stored isEmptyState.
        this.configureHeader(false, false)

        this.updateNotificationIcon(restaurant.isSubscribed)

        this.startTimerIfNeed()

        this.htab_appbar.visibility = View.VISIBLE
        // An invite model, when set, preselects the order option on the shared order state. This
        // happens each time the view is configured.
        this.inviteModel?.let {
            this.orderStateManager.preselectOrderOption(restaurant, it)
        }
    }

    // The id of a meal to select and scroll to once the meals are shown. A value of 0 or below
    // means there is none.
    public var mealToSelect: Int = 0

    // The early returns inside let leave the function. An empty meal list therefore keeps
    // mealToSelect for the later call that follows the meals load, and the value is cleared only
    // once meals exist, whether or not a match was found.
    fun preselectMealINeed() {

        if (this.mealToSelect <= 0) {
            return
        }

        this.restaurant?.let {

            val meals = it.meals
            if (meals.isNullOrEmpty()) {
                return
            }

            // A meal matches by its own id or by its leftover id. The position in restaurant.meals
            // is used as the scroll position in the list.
            val index = meals.indexOfFirst { meal -> meal.id == this.mealToSelect || meal.leftOverId() == this.mealToSelect }
            if (index >= 0) {
                OrderStateManager.shared
                        .handleMealSelection(meals[index], it)

                this.htab_appbar?.setExpanded(false)

                // The scroll is posted so that it runs after the adapter has laid out the new
                // data.
                view?.post {
                    this.view?.list?.smoothScrollToPosition(index)
                }
            }

            this.mealToSelect = 0
        }
    }

    private var categoryAdapter: MealCategoryAdapter? = null

    // Like the meal preselection, categoryId is kept while the meals are still empty. It is
    // consumed once, right after the new category adapter exists.
    private fun preselectCategory() {
        this.categoryId?.let {
            val restaurant = this.restaurant
            if (restaurant != null) {
                val meals = restaurant.meals
                if (meals.isNullOrEmpty()) {
                    return
                }
                this.categoryAdapter?.changeCategoryById(it)
                this.categoryId = null
            }

        }
    }


    // - MARK: Celss
    private fun configureAdapter(items: MutableList<MealDataModel>) {
        // An adapter already attached to the list is reused and reloaded. A recreated view has no
        // adapter, so a new one is built and assigned to both the field and the list.
        val adapter: RestaurantDetailsAdapter? = this.view?.list?.adapter as? RestaurantDetailsAdapter
        if (adapter == null) {
            this.adapter = RestaurantDetailsAdapter(items, this)
            this.list.adapter = this.adapter
            this.adapter?.relodData(items)
        } else {
            adapter.relodData(items)
        }
    }

    // - MARK: from liftecycle
    override fun onResume() {
        // Redraws the cart button, the badges and both lists so that order changes made elsewhere
        // show up. It also resets the stored discount to 1F on every resume. Without a restaurant
        // id the screen closes, because nothing could be loaded.
        super.onResume()

        this.updateShoppingCardVisibility()
        this.adapter?.notifyDataSetChanged()
        this.categoryAdapter?.notifyDataSetChanged()

        this.updateWithNewPrices(1F)
        if (this.restaurantId == 0) {
            this.closeFragment()
        }

        this.startTimerIfNeed()
    }


    public fun updateShoppingCardVisibility() {
        // The cart button shows only when there is an active order for this restaurant. The badge
        // count is posted so that it is set after the visibility change.
        if (this.restaurantDetailsViewModel.hasActiveOrder(this.restaurantId)) {
            this.rlPay?.visibility = View.VISIBLE
        } else {
            this.rlPay?.visibility = View.GONE
        }
        this.view?.post { this.refreshCartInfo() }
    }

    // The same shared instance that preselectMealINeed uses through OrderStateManager.shared.
    val orderStateManager: OrderStateManager = OrderStateManager.shared

    // Saves the multiplier in preferences, then applies the stored value to the cached
    // restaurant's prices. Without a cached restaurant nothing is saved.
    internal fun updateWithNewPrices (discount: Float) {
        val leRestaurant= this.restaurant
        leRestaurant?.let {
            val prefs = DependencyProvider.preferences()
            prefs.discount = discount
            it.updateMealPrices(false, prefs.discount)
        }
    }



    private var adapter: RestaurantDetailsAdapter? = null

    private fun refreshCartInfo() {
        this.orderItemsBadge?.setNumber(this.restaurantDetailsViewModel.orderAmount())
    }

    // - MARK: from delegate
    override fun showMealDetails(model: MealDataModel) {
        showMealDetailDialog(model.meal)
    }

    // A user who is not logged in goes to the welcome screen. A logged-in user with no active
    // order for this restaurant gets nothing. Otherwise the identification dialog opens first if
    // the view model asks for it, and that dialog then calls showShoppingCardActivity itself.
    private fun shoppingCardButtonTapped() {
        EA.logEvent("restaurantDetailsCheckoutTapped")

        if (!this.restaurantDetailsViewModel.isUserLoggedIn()) {
            showWelcomeActivity()
        } else if (this.restaurantDetailsViewModel.hasActiveOrder(this.restaurantId)) {
            if(this.restaurantDetailsViewModel.shouldShowIdentificationDialog()) {
                showIdentificationDialog()
            }
            else {
                showShoppingCardActivity()
            }
        }
    }

    override fun loyaltyTapped(restaurant: Restaurant) {
        context?.let {
            EatsterDialogs.showLoyaltyDialogFor(restaurant, it)
        }
    }

    // Flips the business-hours expansion and resizes the header, this time with the real
    // empty-state flag.
    override fun toggleWorkTimeList() {
        configureHeader(true, this.isEmptyState)
    }

    // - MARK: from view model
    fun showNotFoundDialog() {
        // The dialog cannot be cancelled, so OK is the only way out, and it closes the screen.
        // When a place number is set, the wrong-restaurant-code message is shown instead of plain
        // not-found.
        val builder = AlertDialog.Builder(this.requireContext())
                .setCancelable(false)

        if (this.placeNumber >= 0) {
            builder.setMessage(string(R.string.wrong_restaurant_code_msg))
        } else {
            builder.setMessage(string(R.string.not_found))
        }

        builder.setPositiveButton(resources.getString(R.string.ok),  { _, _ ->
            this.closeFragment()
        })

        builder.show()
    }

    // Sizes the header in dp from two flags. Collapsed hours give 430 (330 when empty) with a 120
    // info cell. Expanded hours give 590 (490 when empty) with a 280 info cell, so expanding adds
    // 160 either way. The toolbar's bottom margin is 100dp, or 0 in the empty state. toggle flips
    // the expansion before the sizes are chosen.
    fun configureHeader(toggle: Boolean, isEmptyState: Boolean) {

        this.restaurant?.let {
            var topOffest = if(isEmptyState) 330 else 430
            var infoCellHeight = 120

            if (toggle) {
                this.expandedBusinessHours = !this.expandedBusinessHours
            }
            if (this.expandedBusinessHours) {
                topOffest = if(isEmptyState) 490 else 590
                infoCellHeight = 280
            }

            this.htab_collapse_toolbar.layoutParams.height = Dimens.dpToPx(topOffest)
            val value = this.toolbar.layoutParams
            if (value is ViewGroup.MarginLayoutParams) {
                value.bottomMargin = if(isEmptyState) 0 else Dimens.dpToPx(100)
            }
            this.infoCell.layoutParams.height = Dimens.dpToPx(infoCellHeight)

            // A new info cell is bound to the header on each call, with this fragment as a weak
            // delegate for the loyalty and hours taps.
            val viewModel = RestaurantHeaderViewmodel(it, this.expandedBusinessHours)
            val cell = RestaurantInfoCell(this.view?.restaurantHeader!!)
            cell.configure(viewModel)
            cell.delegate = WeakReference(this)
        }
    }

   // - MARK: category selection delegate

    override fun updateCurrentCategory(category: Int, restaurantId: Int) {
        // The new category can bring happy-hour rows into view or remove them, so the timer is
        // checked again.
        this.adapter?.reloadForCategory(category)
        this.startTimerIfNeed()
    }

    // - MARK: from order view model

    fun showShoppingCardActivity() {

        // Seat and coupon data go to the order manager first. A coupon is handed over only when it
        // is exactly 6 characters long.
        if (this.placeNumber >= 0) {
            this.restaurantDetailsViewModel.orderManager.setPlaceNumber(this.placeNumber)
        }

        if (this.vagonNumber >= 0) {
            this.restaurantDetailsViewModel.orderManager.setVagonNumber(this.vagonNumber)
        }

        if (this.couponCode?.length == 6) {
            this.restaurantDetailsViewModel.orderManager.voucherToAdd = this.couponCode
        }

        // Dialogs come in order: train seat settings first, then pickup method and time. The
        // activity opens only when neither dialog is needed. The pickup dialog's callback opens
        // the activity directly.
        if(this.restaurantDetailsViewModel.orderManager.shouldShowTrainSettings()) {
            val restaurant = this.restaurant
            restaurant?.let { showOrderOnTrainDialog(it) }
        }
        else if (this.restaurantDetailsViewModel.shouldShowPickupMethodAndTimeDialog()) {
            showPickupAndTimeDialog(this.pickupOption, this.pickupTime)
        }
        else {
            forceShowShoppingCardActivity()
        }
    }

    private fun forceShowShoppingCardActivity() {
        val intent = Intent(this.activity, MealCustomizationActivity::class.java)
        intent.putExtra("flow_name", flowName)
        startActivity(intent)
    }

    fun showPickupAndTimeDialog(pickupOption: String? = null, pickupTime: Long? = null) {
        val pickupAndTimeOptionDialog = PickupOptionAndTimeDialog()
        pickupAndTimeOptionDialog.presettingsMode = true
        pickupAndTimeOptionDialog.listener = this

        // A preset option string is accepted only if it is one of the three known keys and the
        // dialog offers that type. Any other string is ignored.
        pickupOption?.let {
            val options = mapOf( "to_go" to PickupOptionType.TO_GO,
                            "eat_in" to PickupOptionType.EAT_IN,
                            "drive_in" to PickupOptionType.DRIVE_IN)
            val foundOption = options[it]

            foundOption?.let {
                if(pickupAndTimeOptionDialog.getPickupsOptions().contains(it)) {
                   this.restaurantDetailsViewModel.orderManager.setPickUpOptionType(it)
                }
            }
        }

        pickupAndTimeOptionDialog.show(this.requireActivity().supportFragmentManager, "test")

        // The order manager is marked as set up right after the dialog is shown, before the user
        // has answered it.
        this.restaurantDetailsViewModel.orderManager.orderPickupMethodAndTimeSetuped()
    }

    override fun updatePickupAndTimeOption(timeOption: android.util.Pair<Long, String>) {
        val calendar = Calendar.getInstance()
        // timeOption.first is read as epoch milliseconds for the requested time. After that the
        // cart opens directly, without going through the checks in showShoppingCardActivity.
        calendar.timeInMillis = timeOption.first
        this.restaurantDetailsViewModel.orderManager.requestedTime = calendar
        this.forceShowShoppingCardActivity()
    }

    private fun showOrderOnTrainDialog(restaurant: Restaurant) {
        // The seat dialog cannot be cancelled and starts with the current seat values, where -1
        // means none chosen.
        val builder = OrderOnTrainDialog(this.requireActivity())
        builder.setCancelable(false)
        builder.selectedPlaceNumber = placeNumber
        builder.selectedVagonNumber = vagonNumber
        builder.restaurantId = restaurant.id
        builder.selectedRestaurant = restaurant
        builder.listener = this
        builder.show()
    }

    // Saves the chosen seat and then checks whether the self-service notice should appear for that
    // wagon.
    override fun didSelect(restaurant: Restaurant, vagonNumber: Int, placeNumber: Int) {
        this.vagonNumber = vagonNumber
        this.placeNumber = placeNumber
        this.showSelfServiceInfoDialogIfNeed()
    }

    override fun selectMeal(model: MealDataModel) {
        val builder = AddMealDialog(requireContext(), model)
        builder.listener = this
        builder.show()
    }

    override fun addMealToBasket(mealDataModel: MealDataModel) {
        // Toggles the meal's selection and redraws the whole meal list.
        mealDataModel.toggleSelection()
        adapter?.notifyDataSetChanged()
    }

    // Bundle keys for the state written in onSaveInstanceState and read back in onActivityCreated.
    companion object {
        const val RESTAURANT_ID_KEY = "RESTAURANT_ID_KEY"
        const val VAGON_NUMBER = "VAGON_NUMBER"
        const val PLACE_NUMBER_KEY = "PLACE_NUMBER"
        const val PICKUP_OPTION_KEY = "PICKUP_OPTION"
        const val PICKUP_TIME_KEY = "PICKUP_TIME"
        const val COUPON_CODE_KEY = "COUPON_CODE"
    }

}

/**
 * Asks which price multiplier applies before the cart flow goes on. Calling
 * showShoppingCardActivity afterwards does not ask for identification again, so the dialog cannot
 * reopen itself. Nothing happens when the fragment is detached.
 */
internal fun RestaurantDetailsFragment.showIdentificationDialog(){
    context?.let {
        val dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_identification)

        // The dialog window must exist here, or the !! throws. Touches outside the dialog do not
        // close it, so one of the three options is expected.
        val window: Window = dialog.window!!
        window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(false)

        val doctorFullDiscount = dialog.findViewById<LinearLayout>(R.id.tvDoctorFullDiscount)
        val doctorHalfDiscount = dialog.findViewById<LinearLayout>(R.id.tvDoctorHalfDiscount)
        val customer = dialog.findViewById<LinearLayout>(R.id.tvCustomer)

        // Each option applies its price multiplier before opening the cart
        doctorFullDiscount.setOnClickListener {
            updateWithNewPrices(0.5f)
            dialog.dismiss()
            showShoppingCardActivity()
        }

        doctorHalfDiscount.setOnClickListener {
            updateWithNewPrices(0.75f)
            dialog.dismiss()
            showShoppingCardActivity()
        }

        customer.setOnClickListener {
            updateWithNewPrices(1f)
            dialog.dismiss()
            showShoppingCardActivity()
        }
        dialog.show()
    }
}
