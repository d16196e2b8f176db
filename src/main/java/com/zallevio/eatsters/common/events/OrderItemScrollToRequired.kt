package com.zallevio.eatsters.common.events

/**
 * Events / Actions
 *
 */
class OrderItemScrollToRequired(val id: Int?, val index: Int) {

}
