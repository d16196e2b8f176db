package com.zallevio.eatsters.common.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import kotlin.math.min

data class Voucher(
    val id: Int,
    val code: String,
    val discount: Int,
    val quantity: Int,
    @SerializedName("max_discount")
    val maxDiscount: Int? = null,
) : Serializable {

    /** The actual discount when applying the voucher on [price] */
    fun actualDiscount(price: Double): Double {
        // Returns the amount taken off, not the price left. For example, price 50 at 20% gives 10,
        // and a maxDiscount of 5 caps it at 5.
        var discountAmount = price
        if (discount != 100) {
            discountAmount *= (discount.toDouble() / 100.0)
        }
        maxDiscount?.let { maxDiscount ->
            discountAmount = min(discountAmount, maxDiscount.toDouble())
        }
        return discountAmount
    }
}

/** The customer-facing suggested price of a voucher, assuming the product's
 * price when having the voucher is [price] */
fun Voucher.originalPrice(price: Double): Double {
    return if (discount != 100) {
        // Reverses the percentage. For example, 80 at 20% off gives 80 * 100 / 80 = 100. A
        // discount of 100 is handled below, where it would divide by zero.
        price * 100 / (100 - discount)
    } else {
        price
    }
}
