package com.zallevio.eatsters.common.model.order_history

import com.zallevio.eatsters.common.model.ISideDish
import com.google.gson.annotations.SerializedName

class HistorySideDish : ISideDish {
    override var isChecked: Boolean = true
    override var id: Int = 0
    @SerializedName("side_dish_id")
    override var sideDishId: Int = 0
        private set
    @SerializedName("name")
    override var name: String

    @SerializedName("side_dish_weight")
    private var weight: Int? = null

    /**
     * Never null despite the nullable type; a missing weight is reported as 0.
     */
    override fun getWeight(): Int? {
        return weightOrZero()
    }

    @SerializedName("side_dish_ingredients")
    private var rawIngredients: String? = null
    @SerializedName("picture_url")
    private var rawPictureUrl: String? = null
    override var price: Double = 0.0

    @SerializedName("is_multiple_portions")
    override var isMultiplePortions: Boolean = false
        private set

    override var amount: Int = 0
    override var fullPrice: Double = 0.0

    /**
     * Missing ingredients or picture URL are exposed as empty strings, never null.
     */
    override fun getIngredients(): String = rawIngredients ?: ""
    override fun getPictureUrl(): String = rawPictureUrl ?: ""

    fun weightOrZero(): Int {
        return weight ?: 0
    }

    /**
     * Copies every field, including amount and fullPrice, and the source's isChecked replaces the
     * default set first.
     */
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
        this.isChecked = oldSideDish.isChecked
        fullPrice = oldSideDish.fullPrice
    }

    /**
     * Items built here start checked and leave id and sideDishId at 0.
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
