/*
 * Represents one line item of a past order as Gson reads it, exposing private fields through the
 * IOrderItem getters. The alternate keys let the same class read either plain names or
 * order_item_-prefixed names. Pricing combines the item's own price with its side dishes, which
 * getCheckedDishes reports.
 */
package com.zallevio.eatsters.common.model.order_history

import com.zallevio.eatsters.common.model.IOrderItem
import com.zallevio.eatsters.common.model.ISideDish
import com.google.gson.annotations.SerializedName

class OrderHistoryItem: IOrderItem{
    @SerializedName("id")
    private val id = 0
    override fun getId() = id
    @SerializedName(value = "name", alternate = ["order_item_name"])
    private val name = ""
    override fun getName() = name
    @SerializedName(value = "amount", alternate = ["order_item_amount"])
    private val amount = 0
    override fun getAmount() = amount
    @SerializedName(value = "price", alternate = ["order_item_price"])
    private val price = 0.0
    override fun getPrice() = price
    @SerializedName(value = "picture_url", alternate = ["order_item_image"])
    private val picture: String? = ""
    override fun getPicture() = picture
    /**
     * OrderHistory.isLeftoverOrder reads this flag to decide whether a whole order is leftovers.
     */
    @SerializedName("is_leftover")
    val isLeftover = false
    @SerializedName(value = "meal_id", alternate = ["order_item_meal_id"])
    val mealId = 0

    @SerializedName("side_dishes")
    private val sideDishes = ArrayList<HistorySideDish>()

    fun getSideDishes(): List<HistorySideDish> {
        return sideDishes
    }

    override fun getMealPriceWithItsSideDishes(): Double {
        // Side dish cost is not multiplied by the item amount; for example, price 4.0 with amount
        // 2 gives 8.0, plus one dish at 0.5 with amount 2 gives 9.0.
        var price = price * amount
        for (sideDish: ISideDish in checkedDishes) {
            price += sideDish.price * sideDish.amount
        }
        return price
    }

    override fun getCheckedDishes(): List<ISideDish> {
            // Builds a new list on each call and treats every side dish as checked, so callers
            // cannot change sideDishes through the result.
            val checkedDishes = ArrayList<ISideDish>()
            for (sideDish: HistorySideDish in sideDishes) {
                checkedDishes.add(sideDish)
            }
            return checkedDishes
        }

}
