/*
 * Callbacks the voucher dialog uses to report a looked-up voucher or a deletion.
 */
package com.zallevio.eatsters.common.dialogs

import com.zallevio.eatsters.common.model.Voucher

interface VoucherListener {
    fun addRedeemCode(voucher: Voucher)
    fun deleteRedeemCode()
}
