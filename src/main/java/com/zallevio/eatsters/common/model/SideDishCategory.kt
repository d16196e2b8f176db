/*
 * Models one side-dish group of a dish parsed by Gson, with scroll state for the UI. Callers read
 * the visible dishes through a lazily cached filter, reset selections, and make copies that hold
 * their own side-dish list.
 */
package com.zallevio.eatsters.common.model

import com.google.gson.annotations.SerializedName

data class SideDishCategory(
    @SerializedName("id")
    val id: Int,
    @SerializedName("dish_category_id")
    val dishCategoryId: Int,
    @SerializedName("name")
    val dishCategoryName: String,
    @SerializedName("is_required")
    val isRequired: Boolean,
    @SerializedName("is_multiple")
    val isMultiple: Boolean,
    @SerializedName("max_number")
    val maxNumber: Int,
    @SerializedName("dish_category_side_dishes")
    private var sideDishes: List<SideDish>
) {
    var scrollTimesCount: Int = 0

    /**
     * True once scrollTimesCount reaches 2 or more.
     */
    val shouldAnimate get() = scrollTimesCount >= 2

    fun isMultipleCategory(): Boolean {
        // Uses maxNumber, not isMultiple: limits of 0 or 3 count as multiple, and only exactly 1
        // does not.
        return maxNumber != 1
    }

    private var activeSideDishes: List<SideDish> = listOf()

    fun activeSideDishes(): List<SideDish> {
        // Fills on the first call; if every dish is hidden the cache stays empty and the filter
        // runs again on each call.
        if (activeSideDishes.isEmpty()) {
            val newList = mutableListOf<SideDish>()
            sideDishes.forEach { sideDish ->
                if (!sideDish.isHidden) {
                    newList.add(sideDish)
                }
            }
            activeSideDishes = newList
        }
        return activeSideDishes
    }

    fun restoreSideDishCategory() {
        sideDishes.forEach {
            it.isChecked = false
            it.amount = 0
        }
    }

    companion object {
        /**
         * This method creates a new copy of the given SideDishCategory, holding copies of its side dishes.
         */
        fun fromSideDishCategory(sideDishCategory: SideDishCategory): SideDishCategory {
            // copy() resets body properties, so the active cache starts empty and will later
            // filter the new list set below.
            val newSideDishCategory = sideDishCategory.copy()
            val newSideDishes = mutableListOf<SideDish>()
            sideDishCategory.sideDishes.forEach {
                newSideDishes.add(SideDish.fromSideDish(it))
            }
            newSideDishCategory.sideDishes = newSideDishes
            return newSideDishCategory
        }
    }
}
