package com.zallevio.eatsters.common.model.order_history

import com.zallevio.eatsters.common.model.IOrderItem
import com.zallevio.eatsters.common.model.ISideDish
import com.google.gson.annotations.SerializedName

/**
 * The alternate JSON names let one class parse both item payload shapes.
 */
class OrderHistoryItem: IOrderItem{
    @SerializedName("id")
    override val id = 0
    @SerializedName(value = "name", alternate = ["order_item_name"])
    override val name = ""
    @SerializedName(value = "amount", alternate = ["order_item_amount"])
    override val amount = 0
    @SerializedName(value = "price", alternate = ["order_item_price"])
    override val price = 0.0
    @SerializedName(value = "picture_url", alternate = ["order_item_image"])
    override val picture: String? = ""
    @SerializedName("is_leftover")
    val isLeftover = false
    @SerializedName(value = "meal_id", alternate = ["order_item_meal_id"])
    val mealId = 0

    @SerializedName("side_dishes")
    private val sideDishes = ArrayList<HistorySideDish>()

    fun getSideDishes(): List<HistorySideDish> {
        return sideDishes
    }

    /**
     * E.g. price 4.0 × amount 2, plus one side dish at 1.5 × 1, gives 9.5.
     */
    override fun getMealPriceWithItsSideDishes(): Double {
        var price = price * amount
        for (sideDish: ISideDish in checkedDishes) {
            price += sideDish.price * sideDish.amount
        }
        return price
    }

    /**
     * Every side dish counts as checked. Each call builds a new list, so changing the result
     * leaves sideDishes untouched.
     */
    override val checkedDishes: List<ISideDish>
        get() {
            val checkedDishes = ArrayList<ISideDish>()
            for (sideDish: HistorySideDish in sideDishes) {
                checkedDishes.add(sideDish)
            }
            return checkedDishes
        }

}
