/*
 * Backs the restaurant filter screen with two lists of filter rows: categories fetched from the
 * API, and pickup options plus a sales row. The isCategoriesFilter flag decides which list is
 * shown. Each toggle goes through SearchFilterManager.shared, which returns the updated row, and
 * then asks for a fresh results count built from the manager's tempRequest. Toggling a pickup
 * option also refetches categories. Results reach the UI through ViewState's LiveData, so
 * background coroutines can report. Until onCreate runs, both lists are empty and every toggle is
 * ignored.
 */
package com.zallevio.eatsters.fragments.restaurant_filter

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zallevio.eatsters.DependencyProvider
import com.zallevio.eatsters.R
import com.zallevio.eatsters.common.api.EatsterApiService
import com.zallevio.eatsters.common.api.requests.RestaurantRequest
import com.zallevio.eatsters.common.api.response.base.ApiSuccesResponse
import com.zallevio.eatsters.common.api.utils.ApiCall
import com.zallevio.eatsters.common.model.CategoriesReponse
import com.zallevio.eatsters.common.model.CategoryResponse
import com.zallevio.eatsters.common.model.CountResponse
import com.zallevio.eatsters.common.util.runOnMainThread
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * apiService can be passed in; if not, it comes from DependencyProvider, cast to
 * EatsterApiService.
 */
class RestaurantFilterViewModel(private val apiService: EatsterApiService = DependencyProvider.apiService() as EatsterApiService) : ViewModel(), RestaurantFilterPresenter {
    enum class MESSAGE {
        CATEGORIES_ERROR,
        COUNT_ERROR
    }

    private var searchFilterManager: SearchFilterManager = SearchFilterManager.shared
    /**
     * Picks which list filtersList returns and which toggle path toggleFilterAt takes; the screen
     * starts on categories.
     */
    private var isCategoriesFilter: Boolean = true
    private var categoryItems: MutableList<FilterData> = mutableListOf()
    private var pickupTypes: MutableList<FilterData> = mutableListOf()
    /**
     * Implements the view by posting to LiveData, so any thread may call it; if several values are
     * posted before the main thread runs, observers get only the last one.
     */
    internal inner class ViewState: RestaurantFilterView {
        val countLiveData: MutableLiveData<Int> = MutableLiveData<Int>()
        val loadingLiveData: MutableLiveData<Boolean> = MutableLiveData()
        val filtersListLiveData: MutableLiveData<List<FilterData>> = MutableLiveData()
        // Both error kinds share this one LiveData, so a later error replaces an earlier one that
        // has not yet been delivered.
        val msgLiveData: MutableLiveData<MESSAGE> = MutableLiveData()

        override fun updateCountLabel(count: Int) {
            this.countLiveData.postValue(count)
        }
        override fun showLoading() {
            this.loadingLiveData.postValue(true)
        }
        override fun showFailedToFetchCategories() {
            this.msgLiveData.postValue(MESSAGE.CATEGORIES_ERROR)
        }
        override fun showFailedToUpdateCount() {
            this.msgLiveData.postValue(MESSAGE.COUNT_ERROR)
        }

        override fun reloadData() {
            // Posts the live list itself, so observers hold the same object that later toggles
            // edit in place.
            this.filtersListLiveData.postValue(this@RestaurantFilterViewModel.filtersList())
        }
    }
    internal val viewState: ViewState = ViewState()

    override fun switchToCategoriesFilter() {
        this.isCategoriesFilter = true
        this.viewState.reloadData()
    }
    override fun switchToOtherFilter() {
        this.isCategoriesFilter = false
        this.viewState.reloadData()
    }
    /**
     * A pickup change refetches categories because the categories request includes pickupTypes.
     * Either kind of toggle then requests a new count.
     */
    override fun toggleFilterAt(index: Int) {
        if (this.isCategoriesFilter)
            this.toggleCategoriesFilter(index)
        else {
            this.togglePickupTypeFilter(index)
            this.fetchCategories()
        }
        this.viewState.showLoading()
        this.updateResultsCount()
    }
    override fun applyFilter() {
        this.searchFilterManager.applyFilter()
    }
    /**
     * Returns the mutable backing list itself, not a snapshot.
     */
    override fun filtersList(): List<FilterData> =
        if (this.isCategoriesFilter)
            this.categoryItems
        else
            this.pickupTypes


    /**
     * The context is configured first because the pickup rows and both requests read the manager's
     * temp state.
     */
    fun onCreate() {
        this.searchFilterManager.configureFilteringContext()
        this.generatePickupTypes()
        this.fetchCategories()
        this.updateResultsCount()
    }

    private fun fetchCategories() {
        GlobalScope.launch {
            val response = this@RestaurantFilterViewModel.getCategories(this@RestaurantFilterViewModel.searchFilterManager.tempRequest()).executeCall()
            // Any response that is not an ApiSuccesResponse is treated as a failure, and its
            // errorMsg is logged.
            if (response is ApiSuccesResponse<*>) {
                val categories: CategoriesReponse = response.data as CategoriesReponse
                // Rebuilt on the main thread, where the toggles and the screen read the list.
                runOnMainThread {
                    this@RestaurantFilterViewModel.generateCategoriesItems(categories.data)
                    this@RestaurantFilterViewModel.viewState.reloadData()
                }
            }
            else {
                Log.e("RestaurantFilter","Failed to fetch categories: ${response.errorMsg}")
                this@RestaurantFilterViewModel.viewState.showFailedToFetchCategories()
            }
        }
    }
    /**
     * A pickup row is selected when its serverStringValue matches an id in tempFilterItems. The
     * sales row is appended last, with id "sales", and takes its state from salesFilter. With
     * three pickup options, the list has four rows and sales sits at index 3.
     */
    private fun generatePickupTypes() {
        this.pickupTypes.clear()
        for (filterValue in this.searchFilterManager.pickupOptionsFilterValues) {
            val index = this.searchFilterManager.tempFilterItems.indexOfFirst { it.id == filterValue.serverStringValue }
            val isSelected = (index >= 0)
            val item = FilterData(filterValue.serverStringValue, filterValue.title, isSelected, FilterType.PICKUP_OPTION)
            this.pickupTypes.add(item)
        }
        val item = FilterData("sales", R.string.sales, this.searchFilterManager.salesFilter, FilterType.WITH_SALES)
        this.pickupTypes.add(item)
    }
    /**
     * Category ids become strings so they can be compared with tempFilterItems ids; category 7 is
     * selected only if an item with id "7" is present.
     */
    private fun generateCategoriesItems(categories: List<CategoryResponse>) {
        this.categoryItems.clear()
        for (category in categories) {
            val index = searchFilterManager.tempFilterItems.indexOfFirst { it.id == category.id.toString() }
            val isSelected = (index >= 0)
            val item = FilterData(category.id.toString(), category.name, isSelected, FilterType.CATEGORY)
            this.categoryItems.add(item)
        }
    }
    /**
     * An out-of-range index is ignored by getOrNull. Otherwise the row is replaced by whatever the
     * manager's toggle returns, so the manager decides the new state.
     */
    private fun toggleCategoriesFilter(index: Int) {
        val item = this.categoryItems.getOrNull(index)
        if (item != null) {
            val selectedItem = this.searchFilterManager.toggle(item)
            this.categoryItems[index] = selectedItem
            this.viewState.reloadData()
        }
    }
    private fun togglePickupTypeFilter(index: Int) {
        val item = this.pickupTypes.getOrNull(index)
        if (item != null) {
            val selectedItem = this.searchFilterManager.toggle(item)
            this.pickupTypes[index] = selectedItem
            this.viewState.reloadData()
        }
    }
    /**
     * Counts the count requests issued. It is volatile so coroutines on other threads see the
     * newest value.
     */
    @Volatile
    private var countRequests = 0

    private fun updateResultsCount() {
        // Each request keeps its own number. If requests 3 and 4 are in flight and 3 answers last,
        // 3 != 4 and both its result and its error are dropped.
        val countRequest = ++countRequests
        GlobalScope.launch {
            val response = this@RestaurantFilterViewModel.getRestaurantCount(this@RestaurantFilterViewModel.searchFilterManager.tempRequest()).executeCall()
            // A newer selection's count is on its way: this answer is stale.
            if (countRequest != countRequests) return@launch
            if (response is ApiSuccesResponse<*>) {
                val responseData: CountResponse = response.data as CountResponse
                this@RestaurantFilterViewModel.viewState.updateCountLabel(responseData.count)
            }
            else {
                Log.e("RestaurantFilter","Failed to fetch filtered results count: ${response.errorMsg}")
                this@RestaurantFilterViewModel.viewState.showFailedToUpdateCount()
            }
        }
    }

    /**
     * Unlike the count request, this leaves out the selected categories, so the category list
     * depends only on location, pickup types and sales.
     */
    private fun getCategories(request: RestaurantRequest,): ApiCall<CategoriesReponse> =
        this.apiService.getCategories(request.longitude, request.latitude, request.address, request.radius, request.pickupTypes, request.withSales)
    private fun getRestaurantCount(request: RestaurantRequest,): ApiCall<CountResponse> =
        this.apiService.getRestaurantsCount(request.longitude, request.latitude, request.address, request.radius, request.pickupTypes, request.categories, request.withSales)
}
