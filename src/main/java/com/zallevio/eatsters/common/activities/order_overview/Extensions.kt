/*
 * Turns the state held by OrderStateManager into display and request data: a restaurant header
 * model, an OrderInfo that pairs request items with one receipt string, and a list of typed rows
 * for a receipt view. Both orderItemList and receiptItemsList walk selectedMeals() and use a
 * meal's selectedVariant when one exists. They write the base meal's note and full price onto that
 * item, so they change the meals they read. After the meals, each adds rows for round-up, voucher,
 * gift and tip, but in a different order and under different conditions.
 */
package com.zallevio.eatsters.common.activities.order_overview

import android.content.Context

import com.zallevio.eatsters.common.MyApplication
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.activities.order_overview.partials.SCRestaurantInfoModel
import com.zallevio.eatsters.common.activities.order_overview.partials.receiptView.data.ReceiptItemData
import com.zallevio.eatsters.common.api.Requests
import com.zallevio.eatsters.common.managers.order_state_manager.OrderStateManager
import com.zallevio.eatsters.common.model.Meal
import com.zallevio.eatsters.common.model.hasTrain
import com.zallevio.eatsters.common.util.TextUtils

/**
 * Returns an empty SCRestaurantInfoModel when no restaurant is selected; otherwise it fills in
 * name, address, rounded distance and hasTrain().
 */
fun OrderStateManager.restaurantInfoModel(): SCRestaurantInfoModel {
    selectedRestaurant?.run {
        return SCRestaurantInfoModel(
            this@run.name,
            this@run.address,
            TextUtils.roundDistance(this@run.distance),
            hasTrain()
        )
    } ?: return SCRestaurantInfoModel()
}

fun OrderStateManager.orderItemList(context: Context = MyApplication.appContext): OrderInfo {
    val orderInfo = OrderInfo()
    // With no current order, the empty OrderInfo comes back with no items and an empty receipt
    // string.
    val order = order ?: return orderInfo

    for (meal in selectedMeals()) {
        val orderItem: Meal = meal.selectedVariant ?: meal
        // The variant takes the base meal's note and computed fullPrice, as in receiptItemsList.
        orderItem.note = meal.note
        // computeFullPrice runs on the base meal, so the variant's own fullPrice is replaced by
        // the base meal's result.
        meal.computeFullPrice()
        orderItem.fullPrice = meal.fullPrice

        orderInfo.orderItemList.add(Requests.OrderItem(orderItem))
        // The line total is fullPrice times amount: fullPrice 4.5 with amount 2 prints 9.0. The
        // currency becomes "" when no restaurant is selected.
        orderInfo.itemsOnReceipt += context.getString(
            R.string.receipt_meal_on_receipt,
            orderItem.amount,
            orderItem.name,
            orderItem.fullPrice * orderItem.amount,
            selectedRestaurant?.currency ?: ""
        )
        // Only an exactly empty note is skipped, so a note of spaces still adds a note line.
        if (orderItem.note != "")
            orderInfo.itemsOnReceipt += context.getString(
                R.string.receipt_meal_note_on_receipt,
                context.getString(R.string.note),
                orderItem.note
            )
        for (checkedDish in orderItem.checkedDishes)
            orderInfo.itemsOnReceipt += context.getString(
                R.string.receipt_meal_item_on_receipt,
                checkedDish.amount,
                checkedDish.name,
                checkedDish.price * checkedDish.amount,
                selectedRestaurant?.currency ?: ""
            )
    }
        // The gift line costs 0.0 and takes its description and currency from the order's
        // restaurant, not from selectedRestaurant.
        if (isGiftAddedToOrder()) {
            orderInfo.itemsOnReceipt += context.getString(
                R.string.receipt_meal_item_on_receipt,
                1,
                order.restaurant.loyaltyDescription,
                0.0,
                order.restaurant.currency
            )
        }
        // The tip is listed whenever isTipAdded is set, even when the tip is zero.
        if (order.isTipAdded) {
            orderInfo.itemsOnReceipt += context.getString(
                R.string.receipt_tip_on_receipt,
                (order.tip),
                order.restaurant.currency
            )
        }
        if (voucher != null) {
            // Shows the voucher's percentage discount, not the amount it took off.
            orderInfo.itemsOnReceipt += "\nCoupon(${voucher!!.code}) discount -${voucher!!.discount}%"
        }
        // The round-up is listed only when it is positive.
        if (roundUp > 0)
            orderInfo.itemsOnReceipt += context.getString(
                R.string.receipt_meal_item_on_receipt,
                1,
                context.getString(R.string.round_up_order_item),
                roundUp,
                order.restaurant.currency
            )

    return orderInfo
}

fun OrderStateManager.receiptItemsList(context: Context = MyApplication.appContext): List<ReceiptItemData> {
    // Two decimals, then the currency with no space between: 3.5 with "kr" gives "3.50kr".
    fun formatPrice(value: Double) = String.format("%.2f%s", value, selectedRestaurant?.currency ?: "")
    fun formatNegativePrice(value: Double) = String.format("-%.2f%s", value, selectedRestaurant?.currency ?: "")

    val list = mutableListOf<ReceiptItemData>()

    for (meal in selectedMeals()) {
        val orderItem: Meal = meal.selectedVariant ?: meal
        orderItem.note = meal.note
        meal.computeFullPrice()
        orderItem.fullPrice = meal.fullPrice

        // order item
        val receiptMealItem = ReceiptItem(1, orderItem.name, orderItem.computedPrice, formatPrice(orderItem.computedPrice))
        // Meal rows always carry amount 1 and computedPrice, while orderItemList multiplies
        // fullPrice by amount.
        list.add(ReceiptItemData.OrderItem(receiptMealItem))

        // order item note
        if (orderItem.note != "") {
            // The note is trimmed here but not in orderItemList, so a note of spaces becomes an
            // empty Note row.
            list.add(ReceiptItemData.Note(orderItem.note.trim()))
        }

        // order subitems
        for (checkedDish in orderItem.checkedDishes) {
            // A subitem keeps its amount and unit price, and shows price times amount.
            val orderSubitem = ReceiptItem(
                checkedDish.amount,
                checkedDish.name,
                checkedDish.price,
                formatPrice(checkedDish.price * checkedDish.amount)
            )

            // For example, amount 3 at a price of 1.2 shows "3.60" plus the currency.
            list.add(ReceiptItemData.OrderSubItem(orderSubitem))
        }
    }

    // round up the order
    if (roundUp > 0.0) {
        // order item
        val roundUpTitle = context.getString(R.string.round_up_order_item)
        val roundUpItem =
            ReceiptItem(1, roundUpTitle, roundUp, formatPrice(roundUp))
        list.add(ReceiptItemData.OrderItem(roundUpItem))
    }

    if (voucher != null) {
        //order item
        val orderAppliedCouponValue = order?.appliedCouponValue ?: 0.0
        // The capped title is used when the applied value equals maxDiscount to within 1e-6:
        // maxDiscount 10 with 10.0 applied gives the capped title, and 7.5 applied gives the plain
        // percent title. Without an order the value is 0.0, so the row shows "-0.00".
        val couponTitle = if (voucher!!.maxDiscount != null && Math.abs(voucher!!.maxDiscount!!.toDouble() - orderAppliedCouponValue) < .000001) {
            context.getString(
                R.string.redeem_discount_title_max,
                voucher!!.discount,
                voucher!!.maxDiscount,
                selectedRestaurant?.currency ?: ""
            )
        } else
            context.getString(
                R.string.redeem_discount_title,
                voucher!!.discount
            )
        val couponItem =
            ReceiptItem(1, couponTitle, orderAppliedCouponValue, formatNegativePrice(orderAppliedCouponValue))
        list.add(ReceiptItemData.OrderItem(couponItem))
    }

    // gift
    if (isGiftAddedToOrder()) {
        // order item
        val giftTitle = "${context.getString(R.string.reward)}: ${selectedRestaurant?.loyaltyDescription ?: ""}"
        // The gift row costs 0.0, and its price text comes from a string resource instead of
        // formatPrice.
        val item = ReceiptItem(1, giftTitle, 0.0, context.getString(R.string.price_free))
        list.add(ReceiptItemData.OrderItem(item))
    }

    // tip
    if (order != null && order!!.isTipAdded && order!!.tip > 0.0) {
        // order item
        val tipTitle = context.getString(R.string.tip_included_5_percent)
        // Unlike orderItemList, a tip row appears only when the tip is positive.
        val tipItem = ReceiptItem(1, tipTitle, order!!.tip, formatPrice(order!!.tip))
        list.add(ReceiptItemData.OrderItem(tipItem))
    }

    // Rows come out in this order: each meal with its note and subitems, then round-up, coupon,
    // gift and tip.
    return list
}
