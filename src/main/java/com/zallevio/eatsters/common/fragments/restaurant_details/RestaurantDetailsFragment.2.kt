package com.zallevio.eatsters.common.fragments.restaurant_details

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.LinearLayout
import com.zallevio.eatsters.common.R

internal fun RestaurantDetailsFragment.showIdentificationDialog(){
    context?.let {
        val dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_identification)

        val window: Window = dialog.window!!
        window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(false)

        val doctorFullDiscount = dialog.findViewById<LinearLayout>(R.id.tvDoctorFullDiscount)
        val doctorHalfDiscount = dialog.findViewById<LinearLayout>(R.id.tvDoctorHalfDiscount)
        val customer = dialog.findViewById<LinearLayout>(R.id.tvCustomer)

        // Each option applies its price multiplier before opening the cart
        doctorFullDiscount.setOnClickListener {
            updateWithNewPrices(0.5f)
            dialog.dismiss()
            showShoppingCardActivity()
        }

        doctorHalfDiscount.setOnClickListener {
            updateWithNewPrices(0.75f)
            dialog.dismiss()
            showShoppingCardActivity()
        }

        customer.setOnClickListener {
            updateWithNewPrices(1f)
            dialog.dismiss()
            showShoppingCardActivity()
        }
        dialog.show()
    }
}
