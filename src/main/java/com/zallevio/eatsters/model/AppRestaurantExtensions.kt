/*
 * Extension helpers for restaurant markers and for dialogs opened from RestaurantsFragment. The
 * marker functions pick a drawable resource from the restaurant's flags. The dialog helper sets a
 * price multiplier before it opens the shopping cart, and the search helper shows a bottom sheet.
 */
package com.zallevio.eatsters.model

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.LinearLayout
import com.zallevio.eatsters.R
import com.zallevio.eatsters.common.model.Restaurant
import com.zallevio.eatsters.fragments.restaurants.RestaurantsFragment
import com.zallevio.eatsters.fragments.search.SearchModalFragment

/**
 * Happy hours take priority over leftovers; if the restaurant is not both active and open, the
 * closed marker is always used.
 */
fun Restaurant.getActiveMarker(): Int {
    return if (isActive && isOpen) {
        if (hasHappyHours()) R.drawable.ic_marker_active_happy_hours
        else if (hasLeftovers()) R.drawable.ic_marker_active_leftovers
        else R.drawable.ic_marker_active
    } else {
        R.drawable.ic_marker_closed_active
    }
}

fun Restaurant.getOpenMarker(): Int {
    return if (hasHappyHours()) R.drawable.ic_marker_open_happy_hours
    else if (hasLeftovers()) R.drawable.ic_marker_open_leftovers
    else R.drawable.ic_marker_open
}

/**
 * Does nothing when the fragment has no context. The dialog cannot be dismissed by a touch outside
 * it, so one of the three options must be chosen.
 */
fun RestaurantsFragment.showIdentificationDialog() {
    context?.run {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_identification)


        val window = dialog.window!!
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(false)


        val doctorFullDiscountLayout = dialog.findViewById<LinearLayout>(R.id.tvDoctorFullDiscount)
        val doctorHalfDiscountLayout = dialog.findViewById<LinearLayout>(R.id.tvDoctorHalfDiscount)
        val customerLayout = dialog.findViewById<LinearLayout>(R.id.tvCustomer)

        // Each option passes a multiplier of 0.5, 0.75 or 1.0 to updateWithNewPrices before it
        // dismisses the dialog and opens the cart.
        doctorFullDiscountLayout.setOnClickListener {

            updateWithNewPrices(0.5f)

            dialog.dismiss()
            showShoppingCardActivity()
        }

        doctorHalfDiscountLayout.setOnClickListener {
            updateWithNewPrices(0.75f)
            dialog.dismiss()
            showShoppingCardActivity()
        }

        customerLayout.setOnClickListener {
            updateWithNewPrices(1.0f)

            dialog.dismiss()
            showShoppingCardActivity()
        }

        dialog.show()
    }
}

/**
 * Needs an attached activity, whose supportFragmentManager shows the search sheet under the tag
 * "search_dialog".
 */
fun RestaurantsFragment.showSearch() {
    activity?.run {
        val bottomSheetDialog = SearchModalFragment()

        bottomSheetDialog.safeShow(supportFragmentManager, "search_dialog")
    }
}
