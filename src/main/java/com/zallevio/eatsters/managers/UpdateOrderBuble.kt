/*
 * EventBus payload carrying the refreshed order when a single active order is unchanged.
 */
package com.zallevio.eatsters.managers

import com.zallevio.eatsters.common.model.order_history.OrderHistory

class UpdateOrderBuble(val order: OrderHistory)
