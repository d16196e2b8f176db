/*
 * Manages one meal's customization page, which is chosen by its index in the activity-scoped meal
 * list. When the list changes, updateViewState picks the meal at position, selects a variant and
 * builds a fresh adapter from it. A meal that is not fully fetched is loaded through the
 * page-scoped view model and merged into the shared meal, followed by its related meals. Row
 * callbacks from the adapter either change the meal and recompute prices, or pass on to the shared
 * view model, but only while the page is resumed. EventBus scroll requests make the page scroll to
 * its first required category that has no choice yet.
 */
package com.zallevio.eatsters.common.fragments.meal_customization

import com.zallevio.eatsters.common.fragments.meal_customization.cells.Position
import android.os.Bundle
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.text.HtmlCompat
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.adapter.nearby.data.MealDataModel
import com.zallevio.eatsters.common.events.AddMorePortionEvent
import com.zallevio.eatsters.common.fragments.base.ObservableFragment
import com.zallevio.eatsters.common.fragments.restaurants.showMealDetailDialog
import com.zallevio.eatsters.common.helpers.RestaurantHelper
import com.zallevio.eatsters.common.model.Meal
import com.zallevio.eatsters.common.model.SideDish
import com.zallevio.eatsters.common.model.SideDishCategory
import com.zallevio.eatsters.common.util.Dimens
import com.zallevio.eatsters.common.util.Toasts
import com.faltenreich.skeletonlayout.Skeleton
import com.faltenreich.skeletonlayout.SkeletonConfig
import com.faltenreich.skeletonlayout.applySkeleton
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.fragment_meal_customization.*
import org.greenrobot.eventbus.EventBus

/**
 * Where an item sits in its group, used to shape the row. Size 3 gives TOP, MIDDLE, BOTTOM; size 1
 * gives TOP_BOTTOM; an empty list gives MIDDLE.
 */
fun List<*>.positionOf(index: Int): Position = when {
    isEmpty() -> Position.MIDDLE
    size == 1 -> Position.TOP_BOTTOM
    index == 0 -> Position.TOP
    index == size - 1 -> Position.BOTTOM
    else -> Position.MIDDLE
}

class MealCustomizationFragment : ObservableFragment(), MealCustomizationAdapterDelegate {

    /**
     * The index of this page's meal in mealCustomizationViewModel.getMeals(). It is saved across
     * recreation and must match the index carried by scroll events.
     */
    var position: Int = 0

    private val mealCustomizationViewModel: MealCustomizationViewModel by activityViewModels()

    private val mealCustomizationMealViewModel: MealCustomizationMealViewModel by viewModels()

    /**
     * Null unless the fragment is resumed, so duplicate, remove, add and state updates made while
     * paused are dropped.
     */
    val delegate: MealCustomizationDelegate?
        get() {
            return if (isResumed) mealCustomizationViewModel else null
        }

    var adapter: MealCustomizationAdapter? = null

    var meal: Meal? = null

    var textWatcher: TextWatcher? = null

    var skeleton: Skeleton? = null

    /**
     * Observing starts here because the observers use viewLifecycleOwner, which exists once the
     * view has been created.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        startObservingViewModelData()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_meal_customization, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A saved value of 0 or a missing bundle keeps the current field, which may already have
        // been set before the fragment was shown.
        val position = savedInstanceState?.getInt(POSITION_KEY, 0) ?: 0
        if (position > 0) {
            this.position = position
        }

        init()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(POSITION_KEY, position)
    }

    /**
     * The add-more button closes the activity and then broadcasts AddMorePortionEvent on the
     * default EventBus.
     */
    fun init() {
        addMoreTV.setOnClickListener {
            activity?.finish()
            EventBus.getDefault().post(AddMorePortionEvent())
        }
    }

    fun handleIncompleteMeal(meal: Meal) {
        if (!meal.isFullyFetched) {
            mealCustomizationMealViewModel.loadMeal(meal.id)
        }
    }

    /**
     * Shows the add-more button only when no meal exists at position. Otherwise it selects a
     * variant, which rebuilds the list, and starts loading the full meal if needed.
     */
    fun updateViewState() {
        meal = mealCustomizationViewModel.getMeals().getOrNull(position)
        meal?.let { meal ->
            addMoreTV.visibility = View.GONE

            updateFragmentData(meal)
            handleIncompleteMeal(meal)
        } ?: run {
            addMoreTV.visibility = View.VISIBLE
        }
    }

    fun updateFragmentData(meal: Meal) {
        // Uses the selected variant, or else the first variant; if there is no selected variant
        // and the variant list is empty, this throws.
        val firstAvailableVariant = meal.selectedVariant ?: meal.variants[0]
        selectMeal(firstAvailableVariant)
    }

    override fun duplicateMeal() {
        meal?.let {
            delegate?.duplicateMeal(it)
        }
    }

    override fun removeMeal() {
        meal?.let {
            delegate?.removeMeal(it)
        }
    }

    override fun showMealDetails(model: MealDataModel) {
        showMealDetailDialog(model.meal)
    }

    /**
     * Marks the chosen variant selected and clears every other variant of the current meal with a
     * different id. It then rebuilds the list and recomputes prices. If no meal is set, only the
     * flag on the argument changes.
     */
    override fun selectMeal(meal: Meal) {
        meal.isSelected = true
        this.meal?.let {
            for (variant in it.variants) {
                if (variant.id != meal.id) {
                    variant.isSelected = false
                }
            }
            updateVariatsView()
            updateVariant()
        }
    }

    /**
     * Builds the whole row list and installs a new adapter. Nothing happens if no restaurant is
     * selected. Order: variant header and rows, then a header with rows for each side dish
     * category of the selected variant (or the meal), then note, actions and related meals.
     */
    fun updateVariatsView() {
        val restaurant = mealCustomizationViewModel.orderManager.selectedRestaurant
        if (restaurant != null) {
            meal?.let { meal ->
                val selectedVariantOrMeal = meal.selectedVariant ?: meal

                val data = ArrayList<MCData>()

                // Section number shown in each header and passed to the note row. For 2 variants
                // and 2 categories: variants 1, categories 2 and 3, note 4. For 1 variant:
                // categories 1 and 2, note 3.
                var index = 1
                // Variants header
                if (meal.variants.size > 1) {
                    var headerText =
                        "$index. " + getString(
                            R.string.choose_variant_required,
                        )

                    val attributedHeader =
                        HtmlCompat.fromHtml(headerText, HtmlCompat.FROM_HTML_MODE_LEGACY)

                    data.add(
                        MCData.HeaderData(attributedHeader),
                    )

                    // Variants data
                    val variants = meal.variants
                    for (i in variants.indices) {
                        val variant = variants[i]
                        data.add(
                            MCData.VariantData(
                                MealDataModel(restaurant, variant),
                                variants.positionOf(
                                    i,
                                ),
                            ),
                        )
                    }

                    index++
                }

                // Categories
                val categories = selectedVariantOrMeal.sideDishCategories
                for (sideDishCatecory in categories) {
                    val headerText: String =
                        if (sideDishCatecory.isRequired) {
                            getString(
                                R.string.choose_something_required,
                                sideDishCatecory.dishCategoryName,
                            )
                        } else {
                            getString(
                                R.string.choose_something,
                                sideDishCatecory.dishCategoryName,
                            )
                        }

                    val attributedHeaderText = "$index. $headerText"
                    data.add(
                        MCData.HeaderData(
                            HtmlCompat.fromHtml(
                                attributedHeaderText,
                                HtmlCompat.FROM_HTML_MODE_LEGACY,
                            ),
                            sideDishCatecory,
                        ),
                    )

                    // Only active side dishes get rows, and positionOf is taken over that filtered
                    // list.
                    val sideDishes = sideDishCatecory.activeSideDishes()
                    for (sideDishIndex in sideDishes.indices) {
                        val sideDish = sideDishes[sideDishIndex]
                        data.add(
                            MCData.SideDishData(
                                sideDish,
                                sideDishCatecory,
                                restaurant.currency,
                                sideDishes.positionOf(
                                    sideDishIndex,
                                ),
                            ),
                        )
                    }

                    index++
                }

                // Note
                val note = meal.note
                data.add(MCData.NoteData(note, index))

                // Handler buttons
                data.add(MCData.ActionData)

                // Related meals
                meal.relatedMeals?.let {
                    // Only added once related meals have been loaded and set on the meal.
                    data.add(MCData.RelatedMealsData(it, restaurant.currency))
                }

                // A new adapter replaces the old one, so positions used by scrollToRequiredItem
                // always refer to the list built here.
                val model = MealCustomizationModel(data)
                val adapter = MealCustomizationAdapter(model, this)
                rvVariants.adapter = adapter

                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Does nothing when every category is valid (index -1). Otherwise it smooth-scrolls so the
     * first invalid category header sits at the top of the list.
     */
    fun scrollToRequiredItem() {
        val itemIndex = sectionIndexOfNotCompletedCategorySection()
        if (itemIndex >= 0) {
            // Scroll to the item that is not complete
            val smoothScroller =
                object : LinearSmoothScroller(requireContext()) {
                    // Fixed scrolling time, whatever the distance
                    override fun calculateTimeForScrolling(dx: Int): Int {
                        return (250)
                    }

                    override fun getVerticalSnapPreference(): Int {
                        return SNAP_TO_START
                    }
                }
            smoothScroller.targetPosition = itemIndex
            val linearLayoutManager = rvVariants?.layoutManager as? LinearLayoutManager
            linearLayoutManager?.startSmoothScroll(smoothScroller)

            // Rebinds all rows once the scroll has started.
            rvVariants?.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * The returned index counts every item, so it is an adapter position. Only headers that carry
     * a category are checked, which skips the variant header. Valid categories before the first
     * invalid one get scrollTimesCount reset to 0. The invalid one is incremented, and later ones
     * are left alone. Returns -1 when there is no adapter or nothing is invalid.
     */
    fun sectionIndexOfNotCompletedCategorySection(): Int {
        var index = 0

        val adapterItems = (rvVariants.adapter as? MealCustomizationAdapter)?.items ?: emptyList()

        for (item in adapterItems) {
            if (item is MCData.HeaderData) {
                item.category?.let { category ->
                    if (!isValidCategory(category)) {
                        category.scrollTimesCount += 1
                        return index
                    } else {
                        category.scrollTimesCount = 0
                    }
                }
            }

            index++
        }

        return -1
    }

    /**
     * A required category is valid once any active side dish has amount >= 1; an optional category
     * is always valid. Example: required with amounts 0 and 2 is valid; required with all 0 is
     * not.
     */
    fun isValidCategory(category: SideDishCategory): Boolean {
        if (category.isRequired) {
            for (sideDish in category.activeSideDishes()) {
                if (sideDish.amount >= 1) {
                    return true
                }
            }

            return false
        }

        return true
    }

    /**
     * The meal price is computed before the order total, which uses it; the shared view model is
     * then told to refresh, but only while resumed.
     */
    fun updateVariant() {
        meal?.let {
            it.computeFullPrice()

            mealCustomizationViewModel.orderManager.computeOrderTotalPrice()

            delegate?.updateState()
        }
    }

    fun startObservingViewModelData() {
        // When the network comes back, retries the load if the current meal is still only partly
        // fetched.
        mealCustomizationMealViewModel.networkChanged.observe(viewLifecycleOwner) {
            meal?.let {
                if (!it.isFullyFetched) {
                    mealCustomizationMealViewModel.loadMeal(it.id)
                }
            }
        }

        // Any change in the number of meals rebuilds this page, since the meal at position may
        // have changed.
        mealCustomizationViewModel.mealsSize().observe(viewLifecycleOwner) {
            updateViewState()
        }

        // Loading(false) hides only the progress bar; the skeleton is removed only on Error or
        // Success.
        mealCustomizationMealViewModel.meal().observe(viewLifecycleOwner) { state ->
            when (state) {
                is MealCustomizationFragmentViewState.Loading -> {
                    if (state.show) {
                        showLoading()
                        showSkeleton()
                    } else {
                        hideLoading()
                    }
                }

                is MealCustomizationFragmentViewState.Error -> {
                    hideSkeleton()
                    showError(state.message)
                }

                is MealCustomizationFragmentViewState.Success -> {
                    hideSkeleton()

                    val remainingMeal = state.meal

                    val currentMeal =
                        mealCustomizationViewModel.getMeals().getOrNull(position)

                    // Merges the response only if the meal at position is still unfetched and has
                    // the same id. A response for a meal that has been replaced or already merged
                    // is ignored, and the progress bar is hidden.
                    if (currentMeal != null &&
                        !currentMeal.isFullyFetched &&
                        currentMeal.id == remainingMeal.id
                    ) {
                        currentMeal.variants = remainingMeal.variants
                        currentMeal.sideDishCategories = remainingMeal.sideDishCategories
                        currentMeal.isFullyFetched = true

                        RestaurantHelper.processMeal(currentMeal)

                        meal = currentMeal

                        updateViewState()

                        // The progress bar stays visible while related meals load; the
                        // related-meals observer hides it.
                        if (currentMeal.relatedMealIds.isNullOrEmpty().not()) {
                            mealCustomizationMealViewModel.loadRelatedMeals(
                                remainingMeal.relatedMealIds,
                            )
                        } else {
                            hideLoading()
                        }
                    } else {
                        hideLoading()
                    }
                }
            }
        }

        // Success stores the processed related meals on the meal and rebuilds the list so the
        // related-meals row appears.
        mealCustomizationMealViewModel.relatedMeals().observe(viewLifecycleOwner) { state ->
            when (state) {
                is MealCustomizationFragmentRelatedMealsViewState.Loading -> {
                    if (state.show) {
                        showLoading()
                    } else {
                        hideLoading()
                    }
                }

                is MealCustomizationFragmentRelatedMealsViewState.Error -> {
                    hideLoading()
                }

                is MealCustomizationFragmentRelatedMealsViewState.Success -> {
                    val relatedMeals = state.relatedMeals

                    relatedMeals.forEach {
                        RestaurantHelper.processMeal(it)
                    }

                    meal?.relatedMeals = relatedMeals
                    updateViewState()
                    hideLoading()
                }
            }
        }

        // Every page has its own view model that receives the same bus event, so only the page
        // whose position and meal id both match scrolls.
        mealCustomizationMealViewModel
            .scrollToRequired
            .observe(viewLifecycleOwner) { scrollToRequiredPayload ->
                if (scrollToRequiredPayload.index == position &&
                    scrollToRequiredPayload.id == meal?.id
                ) {
                    scrollToRequiredItem()
                }
            }
    }

    /**
     * An Int goes to Toasts.errorToast and a String to a long Toast; any other type only hides the
     * progress bar.
     */
    private fun showError(error: Any) {
        hideLoading()
        when (error) {
            is Int -> Toasts.errorToast(activity, error)
            is String -> Toast.makeText(activity, error, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Adds this page's position so the shared view model knows which entry the add came from.
     */
    override fun addMeal(meal: Meal) {
        delegate?.addMeal(meal, position)
    }

    companion object {
        val POSITION_KEY = "POSITION_KEY"
    }

    // <editor-fold desc="fun">

    override fun noteTextChanged(note: String?) {
        // Writes straight to the meal without rebuilding the list, so typing does not recreate the
        // rows.
        meal?.note = note
    }

    /**
     * The side dish argument is unused; both portion callbacks only recompute the meal and order
     * totals.
     */
    override fun addPortion(sideDish: SideDish) {
        updateVariant()
    }

    override fun removePortion(sideDish: SideDish) {
        updateVariant()
    }

    /**
     * The category argument is unused; the message is the same for every category.
     */
    override fun showMaxItemSelectedMsg(category: SideDishCategory) {
        Snackbar.make(
            rootContainer,
            getString(R.string.max_items_selected_msg),
            Snackbar.LENGTH_SHORT,
        ).show()
    }

    private fun showLoading() {
        progressBar.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        progressBar.visibility = View.GONE
    }

    /**
     * Covers the list with 10 placeholder rows that have 8dp corners and a 2-second shimmer. The
     * handle is kept so hideSkeleton can undo it.
     */
    fun showSkeleton() {
        skeleton =
            rvVariants.applySkeleton(
                R.layout.item_restaurant_details_meal_skeleton_cell,
                10,
                SkeletonConfig.default(requireContext()).apply {
                    maskCornerRadius = Dimens.dpToPx(8).toFloat()
                    shimmerDurationInMillis = 2_000
                },
            )

        skeleton?.showSkeleton()
    }

    /**
     * Calling this when no skeleton is shown does nothing.
     */
    fun hideSkeleton() {
        skeleton?.showOriginal()
        skeleton = null
    }

    // </editor-fold>
}
