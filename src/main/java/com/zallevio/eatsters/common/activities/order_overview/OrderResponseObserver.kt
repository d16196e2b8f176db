/*
 * Reacts to each order response for the order overview screen. On success it writes the returned
 * id and order number into the held order, then either requests a payment intent or, for a free
 * order, shows the summary. On failure it shows an indefinite snackbar with a new-order action
 * when portions ran out, or an error toast otherwise. It then hides the payment progress and
 * finishes the activity if the restaurant is closed.
 */
package com.zallevio.eatsters.common.activities.order_overview

import android.content.Intent
import android.widget.TextView

import androidx.lifecycle.Observer

import com.zallevio.eatsters.common.MyApplication
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.api.Responses
import com.zallevio.eatsters.common.api.response.base.ApiResponse
import com.zallevio.eatsters.common.api.response.base.ApiSuccesResponse
import com.zallevio.eatsters.common.util.BuildConfigHelper
import com.zallevio.eatsters.common.util.Constants
import com.zallevio.eatsters.common.util.Toasts
import com.google.android.material.snackbar.Snackbar

internal class OrderResponseObserver(private val activity: OrderOverviewActivity)
    : Observer<ApiResponse<Responses.OrderResponse>> {
    override fun onChanged(response: ApiResponse<Responses.OrderResponse>) {
        if (response is ApiSuccesResponse<Responses.OrderResponse>) { 
            activity.orderStateManager.order?.id = response.data.id
            activity.orderStateManager.order?.number = response.data.orderNumber
            // The total is rounded to two decimals first, so 0.004 becomes round(0.4) = 0, giving
            // 0.0 and counting as free.
            if(Math.round(activity.totalPrice() * 100.0) / 100.0 != 0.0)
                activity.requestPaymentIntent(response.data.id)
            else
                activity.showOrderSummary()
        } else {
            // The app error code comes in errorCode (HTTP errors) or in code (no answer).
            val code = if (response.errorCode != -1) response.errorCode else response.code
            if (code == Constants.STATUS_NOT_ENOUGH_LEFTOVER_PORTIONS) {
                val snackbar: Snackbar = Snackbar.make(activity.rootView!!, R.string.not_enough_leftover_portions, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.new_order) {
                            // The held order is dropped before the main activity restarts in a
                            // cleared task with force_refresh set.
                            activity.orderStateManager.order = null
                            activity.startActivity(Intent(MyApplication.appContext, Class.forName(BuildConfigHelper.MAIN_ACTIVITY))
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                                    .putExtra("force_refresh", true))
                            activity.finish()
                        }
                val tv = snackbar.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
                // Lets the long out-of-portions message wrap over up to four lines.
                tv.maxLines = 4
                snackbar.show()
            } else {
                Toasts.errorToast(activity, code)
            }
            activity.hidePaymentProgress()
            if (code == Constants.RESTAURANT_CLOSED_CODE) {
                activity.finish()
            }
        }
    }
}
