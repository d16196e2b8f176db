/*
 * The gift row's adapter reads these to show, label and toggle the gift.
 */
package com.zallevio.eatsters.common.activities.order_overview

interface AddRemoveGiftDelegate {
    fun hasGift(): Boolean
    fun isGiftAddedToOrder(): Boolean
    fun toggleGiftAddedToOrder()
}
