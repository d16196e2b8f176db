/*
 * Binds a loyalty-gift row to a delegate held only by weak reference. Assigning the delegate runs
 * configure, which shows the row only when the delegate reports a gift and then sets the button
 * text. A click asks the delegate to toggle the gift, then rereads its state so the label matches.
 * If the delegate has been collected, every read yields null, so the row hides and clicks do
 * nothing.
 */
package com.zallevio.eatsters.common.activities.order_overview

import android.view.View
import android.widget.TextView
import com.zallevio.eatsters.common.R
import java.lang.ref.WeakReference

class AddRemoveGiftContinerAdapter(view: View) : View.OnClickListener {
    private val root = view
    private var _delegate: WeakReference<AddRemoveGiftDelegate>? = null
    val titleLabel: TextView = view.findViewById(R.id.loyaltyInfoLabel)
    val addRemoveGiftButton: TextView = view.findViewById(R.id.addRemoveGiftButton)

    var delegate: AddRemoveGiftDelegate?
        get() =  _delegate?.get()
        set(value) {
             // Assigning null still wraps it, so get returns null and configure hides the row.
             _delegate = WeakReference<AddRemoveGiftDelegate>(value)
            configure()
        }

    init {
        this.titleLabel.text = this.titleLabel.context.getString(R.string.shopping_cart_claim_loyalty)
        this.addRemoveGiftButton.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        this.delegate?.toggleGiftAddedToOrder()
        // Must follow the toggle so the label shows the new state.
        this.updateaddRemoveGiftButtonState()
    }

     fun updateaddRemoveGiftButtonState() {
        // A missing delegate counts as not added, showing the add text.
        if (this.delegate?.isGiftAddedToOrder() == true) {
            this.addRemoveGiftButton.text = this.addRemoveGiftButton.context.getString(R.string.remove_gift_from_order)
        } else {
            this.addRemoveGiftButton.text = this.addRemoveGiftButton.context.getString(R.string.add_gift_to_order)
        }
    }


    fun configure() {
        if (this.delegate?.hasGift() == true) {
            this.root.visibility = View.VISIBLE
            this.updateaddRemoveGiftButtonState()
        } else {
            this.root.visibility = View.GONE
        }
    }
}
