/*
 * Builds the order and payment requests for the order overview screen from the shared
 * OrderStateManager order and voucher and from the discount preference. requestOrderId sends the
 * priced order with its discounts and extra items. requestPaymentIntent asks for a payment intent
 * for a given order id. Both methods price through totalPrice, which applies only the preference
 * discount to the order's own total. As a result, the two requests carry the same total as long as
 * the shared state does not change between them.
 */
package com.zallevio.eatsters.common.activities.order_overview

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import com.zallevio.eatsters.common.DependencyProvider
import com.zallevio.eatsters.common.api.ApiService
import com.zallevio.eatsters.common.api.Requests.Discount
import com.zallevio.eatsters.common.api.Requests.OrderParent
import com.zallevio.eatsters.common.api.Requests.OrderRequest
import com.zallevio.eatsters.common.api.Responses.OrderResponse
import com.zallevio.eatsters.common.api.response.base.ApiResponse
import com.zallevio.eatsters.common.managers.order_state_manager.OrderStateManager
import com.zallevio.eatsters.common.model.AdditionalOrderItem
import com.zallevio.eatsters.common.util.MyCurrency
import com.zallevio.eatsters.common.util.Preferences
import com.stripe.android.model.PaymentMethod
import java.util.Calendar

class OrderOverviewViewModel(
    val apiService: ApiService = DependencyProvider.apiService())
    : ViewModel() {

    /**
     * Process-wide shared state: the order, voucher and requested time are read from it at call
     * time, so changes made elsewhere affect the next request built here.
     */
    val orderStateManager = OrderStateManager.shared

    val prefs: Preferences by lazy { DependencyProvider.preferences() }

    private var requestedTime: Calendar?
        get() = orderStateManager.requestedTime
        set(value) { orderStateManager.requestedTime = value }

    /**
     * Returns the LiveData of the intent request, or an empty liveData that never emits when no
     * order is set. Worked amount: a total of 12.345 rounds to 1235, and 1235 * 100 / 100.0 is
     * 1235.0, sent as 1235.
     */
    fun requestPaymentIntent(orderId: Int, paymentMethod: PaymentMethod) = orderStateManager.order?.let { order ->
        val totalPrice = totalPrice()
        // amount in the smallest currency unit
        val amount = Math.round(totalPrice * 100) * 100 / 100.0
        val receiptText = orderStateManager.orderItemList().itemsOnReceipt
        Log.d("RECEIPT", receiptText)
        val currencyCode = MyCurrency
            .getCurrency(order.restaurant.currency).currencyCode
        val stripeCustomerId = prefs.user.stripeCustomerId
        val customerEmail = prefs.user.email
        apiService.createPaymentIntent(
            amount.toInt(),
            currencyCode,
            orderId,
            stripeCustomerId,
            customerEmail,
            order.restaurant.name,
            receiptText,
            paymentMethod.id)
    }?.liveData() ?: liveData {  }


    /**
     * Needs an order in OrderStateManager, because the order lookup below throws on null, unlike
     * the null-safe pricing methods.
     */
    fun requestOrderId(requestedTimeToSend: Long) : LiveData<ApiResponse<OrderResponse>> {
        // Rounded to cents, e.g. 12.345 becomes round(1234.5) = 1235, then 12.35.
        val totalPrice = Math.round(100 * totalPrice()) / 100.0
        val totalPriceWithoutDiscount = totalPriceWithoutDiscounts()
        val discounts = arrayListOf<Discount>()

        // Coupon and preference discount go as separate entries, next to both the discounted total
        // and the total without discounts.
        discounts.addAll(activeDiscounts())

        // Additional order items
        val order = orderStateManager.order!!
        val additionalOrderItems = mutableListOf<AdditionalOrderItem>()
        // Tip and round-up are listed only when positive, so a zero value adds no extra item.
        if (order.tip > 0)additionalOrderItems.add(AdditionalOrderItem("tip", order.tip))
        if (order.roundUp > 0)additionalOrderItems.add(AdditionalOrderItem("round_up", order.roundUp))

        val orderRequest = OrderRequest(
            orderStateManager.orderItemList().orderItemList,
            totalPrice,
            totalPriceWithoutDiscount,
            order.appliedCouponValue,
            order.tip,
            order.prepTime,
            requestedTimeToSend,
            order.restaurant.id,
            order.isToGo,
            order.vagonNumber,
            order.placeNumber,
            order.bookedSeats,
            order.isLoyaltyClaim(),
            orderStateManager.voucher?.id,
            discounts,
            order.getPickUpOption(),
            additionalOrderItems)
        val orderParent = OrderParent(orderRequest)
        return apiService.getOrderId(orderParent).liveData()
    }


    fun totalPriceWithoutDiscounts() = orderStateManager.order?.getTotalPrice(true) ?: 0.0

    /**
     * Coupon first, then the preference discount, which is left out once the coupon reaches 100
     * percent. For example, a 100% coupon with a 25% preference yields only the coupon entry.
     */
    fun activeDiscounts() : List<Discount> {
        val result = mutableListOf<Discount>()
        val coupon = getCouponDiscount()
        var reductionInPercent = 0

        if(coupon != null) {
            reductionInPercent = coupon.amount
            result.add(coupon)
        }

        getCovidDiscount()?.let { covidDiscount ->
            if(reductionInPercent < 100) {
                result.add(covidDiscount)
            }
        }

        return result
    }

    /**
     * Order total after the preference discount only, since the coupon is not applied here;
     * returns 0.0 when no order is set.
     */
    fun totalPrice(): Double {
        var result = orderStateManager.order
            ?.getTotalPrice() ?: return 0.0

        getCovidDiscount()?.let {
            result = it.applyDiscount(result)
        }

        return result
    }


    fun getCovidDiscount(): Discount? {
        // The preference is read as a price multiplier, e.g. 0.75 gives 25%. A value of 1 or more
        // gives no discount. Rounded, since 0.8 as a float gives 19.99...
        val discountInPercent = Math.round((1 - DependencyProvider.preferences().discount) * 100)
        return if(discountInPercent > 0) {
            Discount("covid", discountInPercent)
        } else null
    }


    /**
     * The voucher's discount is a percentage; a missing voucher or a percentage of zero or less
     * gives null.
     */
    fun getCouponDiscount(): Discount? {
        val couponReductionInPercent =  orderStateManager
            .voucher?.discount ?: 0

        return if(couponReductionInPercent > 0) {
            Discount("coupon", couponReductionInPercent)
        } else null
    }
}
