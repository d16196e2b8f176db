/*
 * Prepares restaurant data for display: hidden meals are dropped, discounted meals move ahead of
 * the rest, and each meal's variant list is rebuilt with a selected copy of the meal itself placed
 * first.
 */
package com.zallevio.eatsters.common.helpers

import com.zallevio.eatsters.common.adapter.restaurant_details.data.hasSomeDiscount
import com.zallevio.eatsters.common.model.Meal
import com.zallevio.eatsters.common.model.Restaurant

object RestaurantHelper {

    fun processRestaurant(restaurant: Restaurant) {
        // sortedBy is stable and orders false before true, so discounted meals (key false) lead
        // while each group keeps its incoming order.
        restaurant.meals =
            restaurant.meals
                .filterNot(Meal::isHidden)
                .sortedBy { it.hasSomeDiscount()==false }

        restaurant.meals.forEach {
            processMeal(it)
        }
    }

    fun processMeal(meal: Meal) {
        val defaultMeal = Meal.fromMeal(meal)
        defaultMeal.sideDishCategories?.let {sideDishCategories->
            if(sideDishCategories.size>1){
                // Required categories go first, and the stable sort keeps their relative order
                // within each group.
                sideDishCategories.sortBy { sideDishCategory ->  !sideDishCategory.isRequired }
            }
        }

        // make default variant selected
        defaultMeal.isSelected = true
        val newVariants = mutableListOf(defaultMeal)
        meal.variants?.let { variants ->
            variants.forEach { variant ->
                variant.sideDishCategories?.let {sideDishCategories->
                    if(sideDishCategories.size>1){
                        sideDishCategories.sortBy { sideDishCategory ->  !sideDishCategory.isRequired }
                    }
                }
            }
            // Copied as the default variant is, so their side dish categories get the fields whose
            // initialisers Gson skips.
            newVariants.addAll(variants.map(Meal::fromMeal))
        }
        // Each call puts a fresh default copy in front of the existing variants, so processing the
        // same meal twice would list it as a variant twice.
        meal.variants = newVariants
    }
}
