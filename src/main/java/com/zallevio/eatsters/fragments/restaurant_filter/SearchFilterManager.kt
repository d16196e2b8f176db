/*
 * Holds one shared restaurant search filter as committed items in filterItems and a working copy
 * in tempFilterItems. The expected order is configureFilteringContext to copy committed items into
 * the working list, toggle to edit it, then applyFilter to commit; skipping applyFilter leaves the
 * committed filter unchanged. Derived properties split either list by FilterType into id lists and
 * a sales flag, and tempRequest writes the working values into the shared RestaurantRequest.
 */
package com.zallevio.eatsters.fragments.restaurant_filter

import com.zallevio.eatsters.common.api.requests.RestaurantRequest

class SearchFilterManager {

  companion object {
    private val instance = SearchFilterManager()
    val shared: SearchFilterManager
      get() = instance
  }

  var filterItems: MutableList<FilterData> = mutableListOf()
  var tempFilterItems: MutableList<FilterData> = mutableListOf()
  var filterRadius: Int = 5
  var restaurantRequest: RestaurantRequest = RestaurantRequest()

  val pickupTypes: List<String>
    get() = filterItems.filter {
      it.filterType == FilterType.PICKUP_OPTION
    }.map { it.id }

  val categories: List<String>
    get() = filterItems.filter {
      it.filterType == FilterType.CATEGORY
    }.map { it.id }

  private val tempPickupTypes: List<String>
    get() = tempFilterItems.filter {
      it.filterType == FilterType.PICKUP_OPTION
    }.map {
      it.id
    }

  private val tempCategories: List<String>
    get() = tempFilterItems.filter {
      it.filterType == FilterType.CATEGORY
    }.map {
      it.id
    }

  private val tempSalesFilter: Boolean
    get() = tempFilterItems.firstOrNull {
      it.filterType == FilterType.WITH_SALES
    }?.selected ?: false

  val salesFilter: Boolean
    get() = filterItems.firstOrNull {
      it.filterType == FilterType.WITH_SALES
    }?.selected ?: false

  fun configureFilteringContext() {
    tempFilterItems.clear()
    // Copies element references, so both lists hold the same FilterData objects and only list
    // membership is independent.
    tempFilterItems.addAll(filterItems)
  }

  fun resetState() {
    // Replaces both lists with new instances, while filterRadius and restaurantRequest keep their
    // values.
    tempFilterItems = mutableListOf()
    filterItems = mutableListOf()
  }

  fun applyFilter() {
    filterItems.clear()
    filterItems.addAll(tempFilterItems)
  }

  fun tempRequest(): RestaurantRequest {
    // apply mutates and returns the one stored restaurantRequest, so every call overwrites that
    // same object.
    return restaurantRequest.apply {
      categories = tempCategories
      pickupTypes = tempActivePickupTypes()
      withSales = tempSalesFilter
      radius = filterRadius
    }
  }

  /**
   * Toggles a filter item.
   * If an item is already contained in [tempFilterItems] the item will be removed
   * otherwise the item will be added to the list. The method returns a [FilterData]
   * which signalizes if the item was toggled on or off.
   * @param filter The data type of the filter item
   * @returns [FilterData] which signalizes toggle state
   */
  fun toggle(filter: FilterData): FilterData {
    // if existent
    val existentIndex = tempFilterItems.indexOfFirst { it.id == filter.id }
    // Items match by id only, and the returned FilterData is a fresh copy whose selected flag
    // reports the new state; a removed item's own flag is left as it was.
    return if (existentIndex >= 0) {
      tempFilterItems.removeAt(existentIndex)
      FilterData(filter.id, filter.name, false, filter.filterType)
    } else {
      filter.apply { selected = true }
      tempFilterItems.add(filter)
      FilterData(filter.id, filter.name, true, filter.filterType)
    }
  }

  fun activePickupTypes(): List<String> {
    // No selected pickup type means all of them: with nothing selected this returns the server
    // strings of DriveIn, Here and ToGo.
    return if (pickupTypes.isEmpty()) {
      pickupOptionsAvailableValues
    } else {
      pickupTypes
    }
  }

  fun tempActivePickupTypes(): List<String> {
    return if (tempPickupTypes.isEmpty()) {
      pickupOptionsAvailableValues
    } else {
      tempPickupTypes
    }
  }

  val pickupOptionsFilterValues: List<PickupOptionFilterItem>
    get() = listOf(
      PickupOptionFilterItem.DriveIn,
      PickupOptionFilterItem.Here(null),
      PickupOptionFilterItem.ToGo
    )

  val pickupOptionsAvailableValues: List<String>
    get() = pickupOptionsFilterValues.map { it.serverStringValue }
}
