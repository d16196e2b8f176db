/*
 * Shows the voucher row. With a voucher it is selected and shows the voucher code; without one it
 * shows the redeem_voucher prompt. configureVoucherState chooses the look, and taps on the label
 * or the row go to actionHandler.
 */
package com.zallevio.eatsters.common.activities.order_overview.partials.pickupMethodView

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.model.Voucher

import kotlinx.android.synthetic.main.partial_voucher_view.view.*

class VoucherView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {
    // Runs on each tap of the label or the row; null means taps do nothing.
    var actionHandler: (() -> Unit)? = null

    init {
        View.inflate(context, R.layout.partial_voucher_view, this)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The label has its own listener as well as the row, so both lead to the same handler.
        voucherValueLabel.setOnClickListener{
            editAction()
        }
        setOnClickListener {
            editAction()
        }
    }

    // A null voucher means none is applied, so the row shows the redeem prompt.
    fun configureVoucherState(voucher: Voucher?){
        if(voucher != null){
            configureActiveState(voucherNumber = voucher.code)
        }else{
            configureInActiveState()
        }
    }

    // Selecting both label and icon lets their state-based styles show the active look.
    private fun configureActiveState(voucherNumber: String){
        voucherValueLabel.isSelected = true
        voucherValueLabel.text = voucherNumber
        voucherIcon.isSelected = true
    }

    // Clears selection on label and icon and replaces any earlier voucher code with the prompt
    // text.
    private fun configureInActiveState(){
        voucherValueLabel.isSelected = false
        voucherValueLabel.text = voucherValueLabel.context.getString(R.string.redeem_voucher)
        voucherIcon.isSelected = false
    }

    fun editAction() {
        actionHandler?.invoke()
    }

}
