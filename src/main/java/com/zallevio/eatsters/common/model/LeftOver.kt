/*
 * Gson-mapped leftover offer with a price and a count of remaining portions.
 */
package com.zallevio.eatsters.common.model

import com.google.gson.annotations.SerializedName

data class LeftOver(
    val id: Int,
    @SerializedName("leftover_price")
    val price: Double,
    @SerializedName("leftover_portions")
    val portions: Int
) {
    /**
     * Zero or negative portions make the leftover inactive.
     */
    val isActive: Boolean
        get() = portions > 0
}
