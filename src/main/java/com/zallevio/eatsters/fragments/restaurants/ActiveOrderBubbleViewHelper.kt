/*
 * Drives the active-orders bubble from an ActiveOrdersState and returns the order to display:
 * Empty hides the container and yields null, while Orders shows it and yields the first order.
 */
package com.zallevio.eatsters.fragments.restaurants

import android.view.View
import android.widget.TextView
import com.zallevio.eatsters.R
import com.zallevio.eatsters.common.model.order_history.OrderHistory
import com.zallevio.eatsters.common.util.hide
import com.zallevio.eatsters.common.util.show
import com.zallevio.eatsters.common.util.showHide
import com.zallevio.eatsters.managers.ActiveOrdersState

object ActiveOrderBubbleViewHelper {
  fun updateState(
    container: View,
    state: ActiveOrdersState
  ): OrderHistory? {
    var newOrderHistory: OrderHistory? = null
    when (state) {
      is ActiveOrdersState.Empty -> container.hide()
      is ActiveOrdersState.Orders -> {
        container.show()
        container.findViewById<TextView>(R.id.activeOrdersBadge).text =
          state.orders.size.toString()
        // The count badge shows only for two or more orders; one order sets its text to "1" but
        // hides it, and an empty Orders list returns null.
        container.findViewById<TextView>(R.id.activeOrdersBadge).showHide(state.orders.size > 1)

        newOrderHistory = state.orders.firstOrNull()
      }
    }

    return newOrderHistory
  }
}
