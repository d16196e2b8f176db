/*
 * Gson-mapped extra order line, pairing an item_type string with an amount.
 */
package com.zallevio.eatsters.common.model

import com.google.gson.annotations.SerializedName

data class AdditionalOrderItem(
    @SerializedName("item_type") var itemType: String,
    @SerializedName("amount") var amount: Double,
)
