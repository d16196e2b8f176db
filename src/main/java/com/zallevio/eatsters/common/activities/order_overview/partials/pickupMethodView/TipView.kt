/*
 * Shows the tip row in an active or inactive look and sends taps on the row to actionHandler.
 * configureTipState chooses between the two looks, and neither look changes the label's text.
 */
package com.zallevio.eatsters.common.activities.order_overview.partials.pickupMethodView

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import com.zallevio.eatsters.common.R

import kotlinx.android.synthetic.main.partial_tip_view.view.*

class TipView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {
    // Runs on each tap of the row; null means taps do nothing.
    var actionHandler: (() -> Unit)? = null

    init {
        View.inflate(context, R.layout.partial_tip_view, this)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        setOnClickListener {
            editAction()
        }
    }

    // Neither look changes the label's text; only selection state and icon switch.
    fun configureTipState(active : Boolean){
        if(active){
            configureActivState()
        }else{
            configureInactiveState()
        }
    }

    fun configureActivState(){
        // The selected state lets a state-based style on the label show the active appearance.
        tipValueLabel.isSelected = true
        tipIcon.setImageResource(R.drawable.ic_tip_active)
    }

    fun configureInactiveState(){
        tipValueLabel.isSelected = false
        tipIcon.setImageResource(R.drawable.ic_tip)
    }

    fun editAction() {
        actionHandler?.invoke()
    }

}
