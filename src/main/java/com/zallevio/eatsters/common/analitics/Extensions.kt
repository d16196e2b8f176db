/*
 * Adapts Restaurant and Meal to Selectable so that selecting them can be logged. Ids are turned
 * into strings, and the type falls back to the model's class name.
 */
package com.zallevio.eatsters.common.analitics

import com.zallevio.eatsters.common.adapter.restaurant_details.data.hasActiveHappyHours
import com.zallevio.eatsters.common.adapter.restaurant_details.data.hasActiveLeftOver
import com.zallevio.eatsters.common.model.Meal
import com.zallevio.eatsters.common.model.Restaurant

fun Restaurant.asSelectable(): Selectable = object : Selectable {
    override fun itemId() = id.toString()

    override fun itemName(): String = name

    // The label points at the receiver, so the type is the model's class name rather than the
    // anonymous object's.
    override fun itemType(): String = this@asSelectable.javaClass.simpleName
}

fun Meal.asSelectable(): Selectable = object : Selectable {
    override fun itemId() = id.toString()

    override fun itemName(): String = name

    override fun itemType(): String =
        when {
            // When a meal has both an active leftover and an active happy hour, leftover wins.
            hasActiveLeftOver() -> {
                "LeftOver"
            }
            hasActiveHappyHours() -> {
                "HappyHour"
            }
            else -> {
                this@asSelectable.javaClass.simpleName
            }
        }
}
