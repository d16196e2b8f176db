/*
 * Holds a side dish from a past order behind the ISideDish getters and setters, with Gson filling
 * the private fields from JSON keys or field names. Nullable raw values get defaults on read:
 * weight becomes 0, and ingredients and picture URL become an empty string. A dish starts checked,
 * and a private constructor copies every field from another instance.
 */
package com.zallevio.eatsters.common.model.order_history

import com.zallevio.eatsters.common.model.ISideDish
import com.google.gson.annotations.SerializedName

class HistorySideDish : ISideDish {
    /**
     * Defaults to checked, and the public constructors keep it true.
     */
    private var isChecked: Boolean = true
    override fun isChecked() = isChecked
    override fun setChecked(checked: Boolean) { isChecked = checked }
    private var id: Int = 0
    override fun getId() = id
    override fun setId(id: Int) { this.id = id }
    @SerializedName("side_dish_id")
    private var sideDishId: Int = 0
    override fun getSideDishId() = sideDishId
    @SerializedName("name")
    private var name: String
    override fun getName() = name
    override fun setName(name: String) { this.name = name }

    @SerializedName("side_dish_weight")
    private var weight: Int? = null

    override fun getWeight(): Int? {
        // Never returns null even though the type allows it: a missing weight reads as 0.
        return weightOrZero()
    }

    @SerializedName("side_dish_ingredients")
    private var rawIngredients: String? = null
    @SerializedName("picture_url")
    private var rawPictureUrl: String? = null
    private var price: Double = 0.0
    override fun getPrice() = price
    override fun setPrice(price: Double) { this.price = price }

    @SerializedName("is_multiple_portions")
    private var isMultiplePortions: Boolean = false
    override fun isMultiplePortions() = isMultiplePortions

    private var amount: Int = 0
    override fun getAmount() = amount
    override fun setAmount(amount: Int) { this.amount = amount }
    private var fullPrice: Double = 0.0
    override fun getFullPrice() = fullPrice
    override fun setFullPrice(fullPrice: Double) { this.fullPrice = fullPrice }

    override fun getIngredients(): String = rawIngredients ?: ""
    override fun getPictureUrl(): String = rawPictureUrl ?: ""

    fun weightOrZero(): Int {
        return weight ?: 0
    }

    private constructor(oldSideDish: HistorySideDish) {
        isChecked = true
        this.id = oldSideDish.id
        this.sideDishId = oldSideDish.sideDishId
        this.name = oldSideDish.name
        this.weight = oldSideDish.weight
        this.rawIngredients = oldSideDish.rawIngredients
        this.rawPictureUrl = oldSideDish.rawPictureUrl
        this.price = oldSideDish.price
        this.isMultiplePortions = oldSideDish.isMultiplePortions
        this.amount = oldSideDish.amount
        // Overrides the true set above, so the copy keeps the source's checked state.
        this.isChecked = oldSideDish.isChecked
        fullPrice = oldSideDish.fullPrice
    }

    /**
     * id and sideDishId stay 0 here, and weight reads as 0.
     */
    constructor(name: String, price: Double) {
        isChecked = true
        this.name = name
        this.price = price
    }

    constructor(name: String, id: Int, sideDishId: Int, price: Double) {
        isChecked = true
        this.name = name
        this.id = id
        this.sideDishId = sideDishId
        this.price = price
    }
}
