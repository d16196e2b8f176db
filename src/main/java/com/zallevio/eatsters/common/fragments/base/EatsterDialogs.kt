/*
 * Builds and shows a loyalty dialog for one restaurant. It first fills the text with instructions
 * built from the maximum and the reward description. When the loyalty count has reached that
 * maximum, it replaces the text and header, relabels the confirm button as cancel and shows a
 * claim button that posts a ClaimRewardEvent on the default EventBus. Both buttons close the
 * dialog.
 */
package com.zallevio.eatsters.common.fragments.base

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.model.Restaurant
import com.zallevio.eatsters.common.util.ClaimRewardEvent
import org.greenrobot.eventbus.EventBus

object EatsterDialogs {
    fun showLoyaltyDialogFor(restaurant: Restaurant, context: Context) {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_loyalty)
        // The !! throws if the dialog has no window, and the transparent drawable replaces the
        // window's default background.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(true)

        val tvLoyaltyText: TextView = dialog.findViewById(R.id.tvLoyaltyText)
        val tvHeader: TextView = dialog.findViewById(R.id.tvHeaderDialog)

        val btnDialog: Button = dialog.findViewById(R.id.bConfirmDialog)
        val btnClaim: Button = dialog.findViewById(R.id.bClaimDialog)

        // Joins three instruction strings around the maximum and the reward, for example a maximum
        // of 10 placed between parts 1 and 2. A null description falls back to the default reward
        // string.
        tvLoyaltyText.text = String.format(
            "%s%s%s%s%s",
            context.resources.getString(R.string.loyalty_instructions_1),
            restaurant.loyalityMax.toString(),
            context.resources.getString(R.string.loyalty_instructions_2),
            restaurant.loyaltyDescription ?: context.getString(R.string.loyalty_default_reward),
            context.resources.getString(R.string.loyalty_instructions_3)
        )

        // The check uses >=, so a count above the maximum still shows the claim state.
        if (restaurant.loyalty >= restaurant.loyalityMax) {
            //  Claim prize info
            val loyaltyDescription =
                restaurant.loyaltyDescription ?: context.getString(R.string.loyalty_default_reward)
            tvLoyaltyText.text =
                context.getString(R.string.claim_loyalty_dialog_info, loyaltyDescription)
            tvHeader.text = context.resources.getString(R.string.reward_is_ready)
            btnDialog.text = context.resources.getString(R.string.cancel)
            // A ready reward is claimed beside the cancel button; the screen's view model sends the claim.
            btnClaim.visibility = View.VISIBLE
            btnClaim.setOnClickListener {
                EventBus.getDefault().post(ClaimRewardEvent(restaurant.id))
                dialog.dismiss()
            }
        }

        // The confirm button only dismisses the dialog, in both states.
        btnDialog.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }
}
