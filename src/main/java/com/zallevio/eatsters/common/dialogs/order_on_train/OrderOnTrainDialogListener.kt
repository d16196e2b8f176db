/*
 * Receives the restaurant, wagon and place numbers once the train-order dialog's checks pass.
 */
package com.zallevio.eatsters.common.dialogs.order_on_train

import com.zallevio.eatsters.common.model.Restaurant

interface OrderOnTrainDialogListener {

    fun didSelect(restaurant: Restaurant, vagonNumber: Int, placeNumber: Int)
}
