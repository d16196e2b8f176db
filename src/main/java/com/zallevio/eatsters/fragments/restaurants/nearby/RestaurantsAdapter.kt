/*
 * Binds a vertical list of restaurant cards, each with a horizontal meal list, follow control,
 * loyalty and rating views, and service-type icons. A card whose restaurant has no meals yet asks
 * the delegate to load them and shows a shimmering skeleton. Every bound holder registers itself
 * on the default EventBus, so the ReloadMealsData and InvalidateRestaurantCells posts from
 * reloadChildren and invalidate reach the cards currently bound. Taps on meal cells return through
 * MealCellDelegate and go to the adapter's delegate. Scroll targets are shared adapter state:
 * scrollToRestaurantMeal stores them, and scrollToMealIfNeed uses them up, or restores the
 * position from the current order.
 */
package com.zallevio.eatsters.fragments.restaurants.nearby

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.zallevio.eatsters.R
import com.zallevio.eatsters.common.MyApplication
import com.zallevio.eatsters.common.adapter.nearby.MealCellDelegate
import com.zallevio.eatsters.common.adapter.nearby.RestaurantMealsAdapter
import com.zallevio.eatsters.common.adapter.nearby.cells.LoyaltyViewAdapter
import com.zallevio.eatsters.common.adapter.nearby.cells.RatingViewAdapter
import com.zallevio.eatsters.common.adapter.nearby.data.MealDataModel
import com.zallevio.eatsters.common.events.InvalidateRestaurantCells
import com.zallevio.eatsters.common.events.ReloadMealsData
import com.zallevio.eatsters.common.fragments.base.EatsterDialogs
import com.zallevio.eatsters.common.helpers.UserHelper
import com.zallevio.eatsters.common.managers.order_state_manager.OrderStateManager
import com.zallevio.eatsters.common.model.Meal
import com.zallevio.eatsters.common.model.Restaurant
import com.zallevio.eatsters.common.model.hasDriveIn
import com.zallevio.eatsters.common.model.hasEatIn
import com.zallevio.eatsters.common.model.hasToGo
import com.zallevio.eatsters.common.model.hasTrain
import com.zallevio.eatsters.common.util.Constants
import com.zallevio.eatsters.common.util.Dimens
import com.zallevio.eatsters.common.util.TextUtils
import com.zallevio.eatsters.common.view.SubscribeTextView
import com.faltenreich.skeletonlayout.Skeleton
import com.faltenreich.skeletonlayout.SkeletonConfig
import com.faltenreich.skeletonlayout.applySkeleton

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class RestaurantsAdapter(
    private val dataSet: List<Restaurant>,
    private val onFollowClickListener: OnFollowClickListener,
    private val context: Context,
    private val rvRestaurants: RecyclerView
) : RecyclerView.Adapter<RestaurantsAdapter.ViewHolder>(), MealCellDelegate {

    /**
     * Restaurant id of a pending scroll request; 0 together with scrollToMeal 0 means no request.
     */
    private var scrollToRestaurant = 0
    /**
     * Meal id, or leftover id, to select inside the target restaurant; cleared along with
     * scrollToRestaurant once handled.
     */
    private var scrollToMeal = 0
    /**
     * Index in dataSet of the restaurant in the current order, or -1 when there is none; each new
     * ViewHolder recomputes it in init.
     */
    private var savedPosition = -1

    /**
     * Counts ViewHolder instances ever created and is used only in log messages.
     */
    var holdersCount = 0

    var delegate: RestaurantsAdapterDelegate? = null

    private var hasHappyHour = dataSet.firstOrNull { it.hasHappyHours() } != null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_restaurants, parent, false)

        return ViewHolder(view)
    }

    override fun onViewRecycled(holder: ViewHolder) {
        super.onViewRecycled(holder)
        // Stops the recycled holder from reacting to events for the restaurant it used to show;
        // updateRestaurant registers it again on the next bind.
        EventBus.getDefault().unregister(holder)

        holder.recycledCount++
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Keeps the follow button of the card at position 0 so callers can reach it through
        // firstFollowView.
        if (position == 0) {
            firstFollowView = holder.tvFollow
        }
        val dataModel = dataSet[position]

        // Null meals means not loaded yet, so the load is requested again on each bind until the
        // list arrives.
        if (dataModel.meals == null) {
            delegate?.loadRestaurantMeals(dataModel)
        }
        holder.updateRestaurant(dataModel, position)

        // Swaps the button for a spinner before the callback; updateRestaurant hides the spinner
        // again on the next bind.
        holder.tvFollow.setOnClickListener {
            holder.tvFollow.visibility = View.INVISIBLE
            holder.pbFollow.visibility = View.VISIBLE
            // On click of button
            onFollowClickListener.onItemClicked(holder.tvFollow, holder.pbFollow, dataModel)
        }
    }

    var firstFollowView: View? = null
        private set

    /**
     * Clearing savedPosition keeps scrollToMealIfNeed from jumping back to the ordered restaurant,
     * until a new ViewHolder recomputes it.
     */
    fun scrollToTop() {
        savedPosition = -1
        rvRestaurants.scrollToPosition(0)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var llRestaurant: LinearLayout = itemView.findViewById(R.id.llTitle)
        var title: TextView = itemView.findViewById(R.id.tvTitle)
        var rvMeals: RecyclerView = itemView.findViewById(R.id.rvMeals)
        var distance: TextView = itemView.findViewById(R.id.tvDistance)
        var prepTime: TextView = itemView.findViewById(R.id.tvRestaurantPrepTime)
        var tvFollow: SubscribeTextView = itemView.findViewById(R.id.tvFollow)
        var pbFollow: ProgressBar = itemView.findViewById(R.id.pbFollow)

        private var titleContainer: LinearLayout = itemView.findViewById(R.id.titleContainer)
        private var ivEatIn: ImageView = itemView.findViewById(R.id.ivEatIn)
        private var ivToGo: ImageView = itemView.findViewById(R.id.ivToGo)
        private var ivDriveIn: ImageView = itemView.findViewById(R.id.ivDriveIn)
        private var ivTrain: ImageView = itemView.findViewById(R.id.ivTrain)

        var restaurant: Restaurant? = null
        private var skeleton: Skeleton? = null

        private var index = 0

        var recycledCount = 0

        /**
         * Finds the first restaurant in dataSet whose id matches the restaurant of a non-empty
         * current order and stores its index as savedPosition.
         */
        init {
            holdersCount++
            OrderStateManager.shared.order?.let {
                if (it.meals.isNotEmpty()) {
                    for (i in dataSet.indices) {
                        if (it.restaurant.id == dataSet[i].id) {
                            savedPosition = i
                            break
                        }
                    }
                }
            }

            log("Init #$holdersCount")
        }

        /**
         * Called on every bind, so every view is set explicitly, because a reused holder still
         * shows the previous restaurant's state.
         */
        fun updateRestaurant(restaurant: Restaurant, position: Int) {
            index = position
            this.restaurant = restaurant
            // Only restaurants marked with the COVID special behavior get a leading icon; the else
            // branch clears an icon left by an earlier binding.
            if (restaurant.specialBehavior == Constants.COVID) {
                title.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        ResourcesCompat.getDrawable(context.resources, R.drawable.ic_local_hospital_small, null),
                        null,
                        null,
                        null
                )
            } else {
                title.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
            }
            title.text = restaurant.name
            distance.text = TextUtils.roundDistance(restaurant.distance)
            handlePrepTime(restaurant, this)

            // New loyalty and rating wrappers are built over the same itemView on each bind.
            val loyaltyAdapter = LoyaltyViewAdapter(itemView).apply {
                configure(restaurant)
            }

            loyaltyAdapter.loyalty.setOnClickListener {
                // Uses the position captured at bind time to choose the restaurant for the dialog.
                showLoyaltyDialog(position)
            }

            val ratingAdapter = RatingViewAdapter(itemView).apply {
                configure(restaurant)
            }

            ratingAdapter.rating.isClickable = false


            // The third flag is true only when the user does not follow and someone else does; for
            // example, followersCount 5 and not subscribed gives true.
            tvFollow.init(
                    restaurant.isSubscribed,
                    false,
                    !restaurant.isSubscribed && restaurant.followersCount > 0,
                    true,
                    restaurant.followersCount
            )
            tvFollow.visibility = if (UserHelper.isUserLoggedIn()) View.VISIBLE else View.GONE
            pbFollow.visibility = View.GONE

            titleContainer.setOnClickListener {
                delegate?.showRestaurantDetails(restaurant)
            }

            ivEatIn.visibility = if (restaurant.hasEatIn()) View.VISIBLE else View.GONE
            ivToGo.visibility = if (restaurant.hasToGo()) View.VISIBLE else View.GONE
            ivDriveIn.visibility = if (restaurant.hasDriveIn()) View.VISIBLE else View.GONE
            ivTrain.visibility = if (restaurant.hasTrain()) View.VISIBLE else View.GONE

            // The card shows meals or a skeleton first, and is then registered so later reload
            // events can refresh it.
            reloadDataState()
            EventBus.getDefault().register(this)
        }

        /**
         * An event that names a restaurant reloads only the matching card and also runs the scroll
         * logic with the position stored at bind time; an event without an id reloads every
         * registered card.
         */
        @Subscribe
        fun onMessageEvent(event: ReloadMealsData) {
            if (event.restaurantId != null) {
                if (event.restaurantId == restaurant?.id) {
                    reloadDataState()
                    restaurant?.let { scrollToMealIfNeed(it, index, this) }
                }
            } else {
                reloadDataState()
            }
        }

        @Subscribe
        fun onMessageEvent(event: InvalidateRestaurantCells) {
            // Invalidates the meal adapter, then unregisters, so this holder ignores further
            // events until it is bound again.
            val adapter = rvMeals.adapter as? RestaurantMealsAdapter
            adapter?.invalidate()
            EventBus.getDefault().unregister(this)
        }

        private fun reloadDataState() {
            log("reloadDataState: id: ${restaurant?.name}")
            // With meals present the list is filled; otherwise the skeleton stays until a reload
            // event arrives after loading.
            if (restaurant?.meals != null) {
                reloadMealsAdapter()
            } else {
                showLoading()
            }
        }

        private fun reloadMealsAdapter() {
            log("reloadMealsAdapter: id: ${restaurant?.name}")
            // Reached only through reloadDataState after it checked that meals are non-null.
            val restaurant = restaurant!!

            // At most 10 meals, plus one trailing item flagged true with an empty Meal; 14 meals
            // give 11 items and none gives 1.
            val meals = mutableListOf<MealDataModel>().apply {
                addAll(
                        restaurant.meals?.take(10)
                                ?.map { MealDataModel(restaurant, it) } ?: listOf()
                )
                add(MealDataModel(restaurant, Meal(), true))
            }

            (rvMeals.adapter as? RestaurantMealsAdapter)?.apply {
                // Reuses the holder's existing meal adapter, so a new adapter is created only on
                // the first fill.
                updateList(meals)
            } ?: run {
                rvMeals.adapter = RestaurantMealsAdapter(meals, this@RestaurantsAdapter)
            }
        }

        private fun showLoading() {
            log("showLoading: id: ${restaurant?.name}")
            // Creates the skeleton once per holder, three placeholder cells with a two-second
            // shimmer and 8dp corners, and reuses it afterwards.
            skeleton ?: run {
                val config = SkeletonConfig.default(itemView.context).apply {
                    shimmerDurationInMillis = 2000
                    maskCornerRadius = Dimens.dpToPx(8).toFloat()
                }
                skeleton = rvMeals.applySkeleton(
                        R.layout.item_menu_skeleton_cell,
                        3,
                        config
                )
            }

            skeleton?.showSkeleton()
        }
    }

    /**
     * Without a pending request, it restores the current order: the card at position 0 scrolls the
     * outer list to savedPosition, and the card at savedPosition scrolls its meals to the order's
     * first meal. With a request, the card at position 0 smooth-scrolls to the target restaurant,
     * or drops the request if the id is not in dataSet, and the target card selects the meal or
     * sends the user to the restaurant details.
     */
    fun scrollToMealIfNeed(item: Restaurant, position: Int, holder: ViewHolder) {
        if (scrollToRestaurant == 0 && scrollToMeal == 0) {
            // Nothing to restore when there is no order.
            val order = MyApplication.instance.order ?: return
            if (order.meals.isNotEmpty() && savedPosition != -1) {
                if (position == 0) {
                    rvRestaurants.scrollToPosition(savedPosition)
                }
                if (position == savedPosition) {
                    item.meals?.let {
                        holder.rvMeals.scrollToPosition(it.indexOf(order.meals[0]))
                    }
                }
            }
        } else {
            if (position == 0 && scrollToRestaurant != 0) {
                val index = dataSet.indexOfFirst {
                    scrollToRestaurant == it.id
                }
                if (index != -1) {
                    rvRestaurants.smoothScrollToPosition(index)
                } else {
                    scrollToRestaurant = 0
                    scrollToMeal = 0
                }
            }
            if (item.id == scrollToRestaurant && scrollToMeal != 0) {
                var typedMeal: Meal? = null
                var index = -1
                // Among the meals the card shows (the first 10). No break, so if several meals
                // match by leftOverId or id, the last match wins.
                item.meals!!.take(10).forEachIndexed { i, meal ->
                    if (meal.leftOverId() == scrollToMeal || meal.id == scrollToMeal) {
                        index = i
                        typedMeal = meal
                    }
                }

                // Found among the shown meals: select it in the order state. Not found: let the
                // delegate open the restaurant details with that meal id.
                if (index != -1 && typedMeal != null) {
                    OrderStateManager.shared.handleMealSelection(typedMeal!!, item)

                    // Scrolls the inner list only while the outer list has a holder bound at this
                    // card's position.
                    if (rvRestaurants.findViewHolderForAdapterPosition(position) != null) {
                        holder.rvMeals.scrollToPosition(index)
                    }
                } else {
                    delegate?.showRestaurantDetailsAndSelectMeal(item, scrollToMeal)
                }
                // The request is cleared after one attempt, so later reloads do not repeat the
                // selection.
                scrollToRestaurant = 0
                scrollToMeal = 0
            }
        }
    }

    internal fun showLoyaltyDialog(position: Int) {
        EatsterDialogs.showLoyaltyDialogFor(dataSet[position], context)
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }

    /**
     * Only stores the target; nothing scrolls until a card receives ReloadMealsData for its
     * restaurant and calls scrollToMealIfNeed.
     */
    fun scrollToRestaurantMeal(scrollToRestaurant: Int, scrollToMeal: Int) {
        this.scrollToRestaurant = scrollToRestaurant
        this.scrollToMeal = scrollToMeal
    }

    /**
     * Meal-cell callbacks pass the meal or restaurant out of the MealDataModel on to the delegate.
     */
    override fun showMealDetails(model: MealDataModel) {
        delegate?.showMealDetails(model.meal)
    }

    override fun selectMeal(model: MealDataModel) {
        delegate?.selectMeal(model)
    }

    override fun showRestaurantDetails(model: MealDataModel) {
        delegate?.showRestaurantDetails(model.restaurant)
    }

    /**
     * Broadcasts a reload without a restaurant id, so every registered card refreshes its meal
     * list.
     */
    fun reloadChildren() {
        EventBus.getDefault().post(ReloadMealsData())
    }

    /**
     * Each registered card invalidates its meal adapter and stops listening until it is bound
     * again.
     */
    fun invalidate() {
        EventBus.getDefault().post(InvalidateRestaurantCells())
    }

    /**
     * Debug output under the NEARBY: tag.
     */
    fun log(msg: String) {
        Log.d("NEARBY:", msg)
    }
}
