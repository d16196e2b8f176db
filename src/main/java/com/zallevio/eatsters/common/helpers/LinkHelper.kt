/*
 * Turns incoming deep-link URIs into in-app navigation. handleLinkAction reads every query
 * parameter up front, then branches on the action value. An order link either opens restaurant
 * details through the caller's callback, or switches to the first tab and posts a delayed location
 * or kiosk event on the EventBus. An order_details link opens the order summary for a logged-in
 * user. Any link that no branch consumes ends at the unsupported-link toast; handleTrackLink
 * follows the same pattern for tracking links, and the companion builds invite URLs whose code
 * parameter parseInviteLink reads back.
 */
package com.zallevio.eatsters.common.helpers

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.widget.Toast
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.activities.order_summary.OrderSummaryActivity
import com.zallevio.eatsters.common.events.ActionFindLocationEvent
import com.zallevio.eatsters.common.events.ActionKioskEvent
import com.zallevio.eatsters.common.events.ActionKioskOrder
import com.zallevio.eatsters.common.events.SwitchTabEvent
import org.greenrobot.eventbus.EventBus

class LinkHelper(val context: Context) {
    fun showUnsupportedLinkToast() {
        Toast.makeText(context, R.string.unsupported_link, Toast.LENGTH_LONG).show()
    }

    /**
     * Each branch returns once it has acted. Falling out of the when, for example an order link
     * with no restaurant_id, coordinates or kiosk_id, or order_details without order_id, reaches
     * the final toast.
     */
    fun handleLinkAction(data: Uri, showRestaurantDetails: (restaurantId: Int, placeId: Int?, pickupOrder: String?, timeSlot: Long?, couponCode: String?, mealId: Int?, categoryId: Int?) -> Unit) {
        val action = data.getQueryParameter("action") // order_details or order
        val kioskId = data.getQueryParameter("kiosk_id")
        // A numeric parameter that fails to parse becomes null, so a malformed value is treated
        // like a missing one.
        val restaurantId = data.getQueryParameter("restaurant_id")?.toIntOrNull()
        val placeId = data.getQueryParameter("place_number")?.toIntOrNull()
        val pickupOption = data.getQueryParameter("pickup_option")
        val timeSlot = data.getQueryParameter("time_option")?.toLongOrNull()
        val couponCode = data.getQueryParameter("coupon_code")
        val longitude = data.getQueryParameter("longitude")?.toDoubleOrNull()
        val latitude = data.getQueryParameter("latitude")?.toDoubleOrNull()
        val orderId = data.getQueryParameter("order_id")?.toIntOrNull()
        val mealId = data.getQueryParameter("meal_id")?.toIntOrNull()
        val categoryId = data.getQueryParameter("category_id")?.toIntOrNull()

        when(action) {
            "order" -> {
                // restaurant_id takes priority over coordinates and kiosk_id when several are
                // present.
                restaurantId?.let {
                    // null is in the allowed list, so a link without pickup_option passes, while
                    // any other value, such as delivery, is rejected.
                    if (!listOf(null, "to_go", "eat_in", "drive_in").contains(pickupOption)) {
                        showUnsupportedLinkToast()
                        return
                    }

                    showRestaurantDetails(it, placeId, pickupOption, timeSlot, couponCode, mealId, categoryId)
                    return
                }
                if (longitude != null && latitude != null) {
                    // list restaurants around this location
                    EventBus.getDefault().post(SwitchTabEvent(index = 0))
                    // The no-argument Handler binds to the calling thread's Looper, so this path
                    // must run on a thread that has one, such as the main thread.
                    Handler().postDelayed({
                        EventBus.getDefault().post(ActionFindLocationEvent(longitude = longitude, latitude = latitude))
                    }, 500)
                    return
                }
                kioskId?.let {
                    EventBus.getDefault().post(SwitchTabEvent(index = 0))
                    Handler().postDelayed({
                        EventBus.getDefault().post(ActionKioskEvent(it))
                    }, 500)
                    return
                }
            }
            "order_details" -> {
                // Login is checked before order_id, so a logged-out user gets the login toast even
                // when order_id is missing.
                if (UserHelper.isUserLoggedIn()) {
                    orderId?.let {
                        val orderIntent = Intent(context, OrderSummaryActivity::class.java)
                        orderIntent.putExtra("flow_name", "orderNotificationFlow")
                        OrderSummaryActivity.updateIntent(orderIntent, orderId = it, isHistory = true, showRewardPoint = false)
                        context.startActivity(orderIntent)
                        return
                    }
                } else {
                    Toast.makeText(context, R.string.link_has_to_be_logged_in, Toast.LENGTH_LONG).show()
                    return
                }
            }
        }
        showUnsupportedLinkToast()
    }

    fun handleTrackLink(data: Uri) {
        val kioskOrderId = data.getQueryParameter("kiosk_order_id")?.toIntOrNull()
        val orderId = data.getQueryParameter("order_id")?.toIntOrNull()
        if (kioskOrderId == null && orderId == null) {
            showUnsupportedLinkToast()
            return
        }
        // When both parameters are present, kiosk_order_id wins and order_id is ignored.
        if (kioskOrderId != null) {
            EventBus.getDefault().post(ActionKioskOrder(kioskOrderId = kioskOrderId))
        } else {
            orderId?.let {
                val orderIntent = Intent(context, OrderSummaryActivity::class.java)
                orderIntent.putExtra("flow_name", "orderNotificationFlow")
                OrderSummaryActivity.updateIntent(orderIntent, orderId = it, isHistory = true, showRewardPoint = false)
                context.startActivity(orderIntent)
            }
        }
    }

    fun parseInviteLink(data: Uri) = data.getQueryParameter("code")

    companion object {
        fun inviteUrlWith(code: String) = "https://invites.example/invite?code=${code}"
    }
}
