/*
 * Fills the redeem-discount row of the order overview from a voucher and the amount it took off
 * the order, and hides the row when either value is null.
 */
package com.zallevio.eatsters.common.activities.order_overview

import android.view.View
import android.widget.TextView
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.model.Voucher
import com.zallevio.eatsters.common.util.hide
import com.zallevio.eatsters.common.util.show
import kotlin.math.abs

class RedeemDiscountViewAdapter(val view: View) {

    val titleLabel: TextView = view.findViewById(R.id.discountTitleLabel)
    val priceLabel: TextView = view.findViewById(R.id.priceLabel)

    fun configure(voucher: Voucher?, appliedCouponValue: Double?, currency: String = "") {
        if(voucher != null && appliedCouponValue != null) {
            view.show()
            // The capped title is chosen when the applied value matches the voucher's maxDiscount
            // within 0.000001, meaning the cap was reached. For example, a cap of 5.0 with 5.0
            // applied shows the percentage, cap and currency.
            val title =
                if(voucher.maxDiscount != null
                    && abs(voucher.maxDiscount - appliedCouponValue) < 0.000001) {
                    titleLabel.context.resources
                        .getString(
                            R.string.redeem_discount_title_max,
                            voucher.discount,
                            voucher.maxDiscount,
                            currency
                        )
                } else {
                    titleLabel.context.resources
                        .getString(R.string.redeem_discount_title, voucher.discount)
                }
            titleLabel.text = title
            // Shown negated with two decimals, e.g. 3.5 with currency "EUR" gives "-3.50EUR".
            priceLabel.text = "%.2f%s".format(-appliedCouponValue, currency)
        } else {
            view.hide()
        }
    }
}
