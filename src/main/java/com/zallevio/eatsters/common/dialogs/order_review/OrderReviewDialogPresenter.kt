/*
 * Declares a presenter class that has no state and no methods.
 */
package com.zallevio.eatsters.common.dialogs.order_review

class OrderReviewDialogPresenter {

}
