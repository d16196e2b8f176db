/*
 * Keeps the app's single in-progress food order and all the edits to it: meals, pickup method,
 * table or wagon seat, pickup time, voucher, round-up and gift claim. The order and the paid flag
 * live on MyApplication via DependencyProvider, so every instance reads and writes the same order,
 * while voucher, voucherToAdd and requestedTime are held on each instance. Most meal edits post an
 * OrderStateChanged event on the default EventBus so listeners can refresh. The pickup method is
 * stored on the order as a ReservationType int and converted here to PickupOptionType or
 * PickupOption. Two Order extensions at the end answer pickup questions from the order alone.
 */
package com.zallevio.eatsters.common.managers.order_state_manager

import android.text.format.DateUtils
import com.zallevio.eatsters.common.DependencyProvider
import com.zallevio.eatsters.common.MyApplication
import com.zallevio.eatsters.common.activities.order_overview.AddRemoveGiftDelegate
import com.zallevio.eatsters.common.dialogs.invites.InviteDialogViewModel
import com.zallevio.eatsters.common.model.Meal
import com.zallevio.eatsters.common.model.Order
import com.zallevio.eatsters.common.model.Restaurant
import com.zallevio.eatsters.common.model.Voucher
import com.zallevio.eatsters.common.model.availablePickupOptions
import com.zallevio.eatsters.common.model.hasGift
import com.zallevio.eatsters.common.model.hasTrain
import com.zallevio.eatsters.common.model.isDigitalMenuMode
import com.zallevio.eatsters.common.util.Constants
import com.zallevio.eatsters.common.util.MyCurrency
import com.zallevio.eatsters.common.util.OrderStateChanged

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.greenrobot.eventbus.EventBus

class OrderStateManager : AddRemoveGiftDelegate {

    fun app(): MyApplication = DependencyProvider.app()

    var orderPaid: Boolean
        get() = app().orderPaid
        set(newValue) {
            app().orderPaid = newValue
        }

    var bookedSeats: Int?
        get() = order?.bookedSeats
        set(newValue) {
            app().order?.bookedSeats = newValue
        }

    /**
     * The voucher and voucherToAdd are cleared before the new order is stored, so the voucher
     * setter writes null onto the outgoing order and recomputes that order's total, not the
     * incoming one's.
     */
    var order: Order?
        get() = app().order
        set(newValue) {
            voucher = null
            voucherToAdd = null
            app().order = newValue
        }

    val selectedRestaurant: Restaurant?
        get() = order?.restaurant

    //TODO: do we really need to store roundup in order obj?
    var roundUp: Double
        get() = order?.roundUp ?: 0.0
        set(value) {
            order?.roundUp = value
        }

    /**
     * Each assignment is copied onto the current order and triggers a total-price recompute; with
     * no order only the local field changes.
     */
    var voucher: Voucher? = null
        set(value) {
            field = value
            order?.voucher = value
            computeOrderTotalPrice()
        }

    var voucherToAdd: String? = null

    // region Order
    fun hasActiveOrder(): Boolean {
        // An order counts as active only with a restaurant and a positive amount; no order gives
        // false.
        return order?.let { it.restaurant != null && it.amount > 0 } ?: false
    }

    fun hasCovidSpecialBehaviour(): Boolean {
        return order?.restaurant?.specialBehavior == Constants.COVID
    }

    /**
     * The paid check runs first so a finished order is dropped and the flag reset; an unpaid order
     * whose amount is zero or less is then dropped as well.
     */
    fun validateOrderState() {
        if (orderPaid) {
            order = null
            orderPaid = false
        }

        order?.let {
            if (it.amount <= 0) order = null
        }
    }

    fun replaceOrderItems(items: List<Meal>) {
        // todo: check if we are able to mutate order without disallowing to cancel the changes
        order?.meals = ArrayList<Meal>().apply {
            addAll(items)
        }
    }

    fun selectedMeals(): List<Meal> {
        return order?.meals ?: listOf()
    }
    // endregion

    // region Selected Meal
    fun addPortion(meal: Meal) {
        val selectedRestaurant = selectedRestaurant
        // Meals from another restaurant, or any meal when no restaurant is selected, are ignored
        // rather than starting a new order.
        if (selectedRestaurant == null || meal.restaurantID != selectedRestaurant.id) {
            return
        }

        addPortion(Meal.fromMeal(meal), selectedRestaurant)
    }

    fun removePortion(meal: Meal) {
        val selectedRestaurant = selectedRestaurant
        if (selectedRestaurant == null || meal.restaurantID != selectedRestaurant.id) {
            return
        }

        removePortion(meal, selectedRestaurant)
    }

    /**
     * No-op in digital menu mode or without an order. The event is posted only when the portion
     * limit allows the add.
     */
    fun addPortion(meal: Meal, restaurant: Restaurant) {
        if (restaurant.isDigitalMenuMode) return

        var mealToAdd = meal
        if (order != null && canAddPortion(mealToAdd)) {
            mealToAdd = Meal.fromMeal(mealToAdd)
            order?.addMeal(mealToAdd)
            notifyOrderStateChanged()
        }
    }

    fun removePortion(meal: Meal, restaurant: Restaurant) {
        val currentSelectedOrder = order
        // Only the last entry with a matching id is removed; the event is posted even when nothing
        // matched.
        val lastMealIndex = currentSelectedOrder?.meals?.indexOfLast {
            it.id == meal.id
        } ?: -1
        if (lastMealIndex >= 0) {
            currentSelectedOrder?.meals?.removeAt(lastMealIndex)
        }
        notifyOrderStateChanged()
    }

    /**
     * A meal from the selected restaurant is appended; otherwise, or with nothing selected, a new
     * Order is started with an empty list, which also clears the voucher through the order setter.
     */
    fun handleMealSelection(meal: Meal, restaurant: Restaurant) {
        if (restaurant.isDigitalMenuMode) return

        val selectedRestaurant = selectedRestaurant
        var newSelectedMeal = Meal.fromMeal(meal)
        if (selectedRestaurant != null) {
            if (selectedRestaurant.id == restaurant.id) {
                order?.addMeal(newSelectedMeal)
            } else {
                order = Order()
                order?.meals = ArrayList()
                order?.addMeal(newSelectedMeal)
                order?.restaurant = restaurant
            }
        } else {
            order = Order()
            order?.meals = ArrayList()
            order?.addMeal(newSelectedMeal)
            order?.restaurant = restaurant
        }

        notifyOrderStateChanged()
    }

    fun isSelectedMeal(meal: Meal): Boolean {
        return order?.meals?.any {
            it.id == meal.id
        } ?: false
    }

    /**
     * Example: two copies already in the order of a leftover meal with 3 leftover portions gives
     * (2, 3), so true; with 2 leftover portions, false.
     */
    fun canAddPortion(meal: Meal): Boolean {
        val portionSelectedData = portionCountOf(meal)
        return portionSelectedData.first < portionSelectedData.second
    }

    /**
     * Returns (copies of this meal id in the order, limit). The limit is taken from the passed
     * meal, leftoverPortions if it is a leftover, but only once a match is found; with no match it
     * stays 100, so a first portion of a leftover is always allowed.
     */
    fun portionCountOf(meal: Meal): Pair<Int, Int> { // todo: do we really need to refresh orderData?
        var portionSelectedCount = 0
        var limitCount = 100

        order?.meals?.forEach {
            if (it.id == meal.id) {
                limitCount = if (meal.isLeftover) {
                    meal.leftoverPortions
                } else {
                    100
                }
                portionSelectedCount++
            }
        }
        return Pair(portionSelectedCount, limitCount)
    }

    fun notifyOrderStateChanged() {
        EventBus.getDefault().post(OrderStateChanged())
    }
    // endregion

    // region Dinein options
    fun resetPlaceNumber() {
        // The place number is kept while a wagon number is set, since train seats need both.
        if (vagonNumber() < 0) order?.placeNumber = null
    }

    /**
     * Picking a place switches the order to eat-in.
     */
    fun setPlaceNumber(placeNumber: Int) {
        setIsTogo(false)
        order?.pickUpOption = ReservationType.HERE.value
        order?.placeNumber = placeNumber
    }

    /**
     * Choosing a wagon stores the train option value, which pickupOption maps back to
     * PickupOption.Train.
     */
    fun setVagonNumber(vagonNumber: Int) {
        setIsTogo(false)
        order?.pickUpOption = PickupOptionType.TRAIN.deliveryOptionValue()
        order?.vagonNumber = vagonNumber
    }

    fun isInFetivaleMode(): Boolean {
        return selectedRestaurant?.isFestivalMode ?: false
    }

    fun isInvitedOrder(): Boolean {
        // A null requestedTime, or one already in the past, makes the order not count as invited.
        return order?.invitedOrder == true && requestedTime?.let { it.timeInMillis > Date().time } ?: false
    }

    fun hasSelectedPlaceNumber(): Boolean = (order?.placeNumber ?: -1) >= 0

    fun placeNumber(): Int {
        return order?.placeNumber ?: -1
    }

    fun vagonNumber(): Int {
        return order?.vagonNumber ?: -1
    }
    // endregion

    // region Order options.
    fun isToGoPickupOption(): Boolean {
        // With no order the default is to-go.
        return order?.isToGo ?: true
    }

    fun setIsTogo(isToGo: Boolean) {
        order?.isToGo = isToGo
    }

    fun updateToGoOption() {
        if (availablePickupOptions().contains(PickupOptionType.TO_GO)) {
            setIsTogo(true)
        } else {
            setIsTogo(false)
        }
    }

    fun availablePickupOptions(): List<PickupOptionType> {
        // Festival mode forces to-go only and a chosen place forces eat-in; otherwise the
        // restaurant's own options are used, or none without a restaurant.
        return when {
            isInFetivaleMode() -> listOf(PickupOptionType.TO_GO)
            hasSelectedPlaceNumber() -> listOf(PickupOptionType.EAT_IN)
            else -> order?.restaurant?.availablePickupOptions() ?: listOf()
        }
    }
    // endregion

    fun computeOrderTotalPrice() {
        // The total is the sum of each meal's full price, or 0.0 when the order has no meal list.
        order?.let { currentOrder ->
            currentOrder.setTotalPrice(currentOrder.meals?.sumByDouble {
                it.getFullPrice()
            } ?: 0.0)
        }
    }

    fun orderItemsCount(): Int {
        return order?.meals?.size ?: 0
    }

    /**
     * All three conditions are evaluated because `and` does not short-circuit; with no order the
     * number counts as empty.
     */
    fun shouldBookedSeatsBeVisibleHelper() = !hasSelectedPlaceNumber() and !isInFetivaleMode() and (order?.number.isNullOrEmpty() ?: true)

    fun restaurantClosingAt(): Long {
        return selectedRestaurant?.todayClosingAt ?: 0
    }

    fun firstTimeData(
        isToGo: Boolean = pickUpOption() != ReservationType.HERE.value,
        ignoreSaved: Boolean = false
    ): android.util.Pair<Long, String> {
        // Start from now plus the restaurant's average prep time in minutes when that is positive.
        val preferredDate: Calendar = Calendar.getInstance()
        selectedRestaurant?.averagePreptime?.let {
            if (it > 0) preferredDate.add(Calendar.MINUTE, it)
        }

        val simpleDateFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        // Round up to the next full five minutes
        val calculatedDate = preferredDate.timeInMillis.let { date ->
            date - date % (DateUtils.MINUTE_IN_MILLIS * 5) + DateUtils.MINUTE_IN_MILLIS * 5
        }

        requestedTime?.let {
            // A saved pickup time wins only when saved times are not ignored and it is no earlier
            // than the computed time.
            if (!ignoreSaved && (it.timeInMillis >= calculatedDate)) {
                return android.util.Pair(it.timeInMillis, simpleDateFormat.format(it.timeInMillis))
            }
        }
        return android.util.Pair(calculatedDate, simpleDateFormat.format(calculatedDate))
    }

    fun roundUpOrder() {
        // Tops a total under 5.0 up to 5.0, for example 3.20 gives a round-up of 1.80; without an
        // order the roundUp setter does nothing.
        val totalPrice = order?.getTotalPrice(true, true, true) ?: 0.0
        if (totalPrice < 5.0) {
            roundUp = 5.0 - totalPrice
        }
    }

    fun updateRoundUpIfNeed() {
        // Once the total reaches 5.0 the round-up is dropped.
        val totalPrice = order?.getTotalPrice(true, true, true) ?: 0.0
        if (totalPrice >= 5.0) {
            roundUp = 0.0
        }
    }

    fun currencyCode(): String {
        return MyCurrency.getCurrency(order?.restaurant?.currency).currencyCode
    }

    fun restaurantName(): String {
        return selectedRestaurant?.name ?: ""
    }

    override fun hasGift(): Boolean {
        return selectedRestaurant?.hasGift() ?: false
    }

    override fun isGiftAddedToOrder(): Boolean {
        return order?.isLoyaltyClaim ?: false
    }

    override fun toggleGiftAddedToOrder() {
        // A missing flag is treated as false, so the first toggle sets it true.
        order?.isLoyaltyClaim = !(order?.isLoyaltyClaim ?: false)
    }

    fun shouldShowPickupMethodAndTimesettings(): Boolean {
        return order?.shouldShowPickupMethodAndTimesettings() ?: false
    }

    fun orderPickupMethodAndTimeSetuped() {
        order?.pickupMethodAndTimeWasSetuped = true
    }

    fun pickUpOption() = order?.pickUpOption ?: ReservationType.TOGO.value

    /**
     * Any stored value other than eat-in or drive-in, including none, maps to TO_GO.
     */
    fun pickUpOptionType() = when(order?.pickUpOption ?: ReservationType.TOGO.value){
        ReservationType.HERE.value -> PickupOptionType.EAT_IN
        ReservationType.DRIVE_IN.value -> PickupOptionType.DRIVE_IN
        else -> PickupOptionType.TO_GO
    }

    fun pickupOption(): PickupOption = when {
        // A restaurant with a train always yields Train, whatever option is stored.
        selectedRestaurant?.hasTrain() == true -> PickupOption.Train(vagonNumber = vagonNumber(), placeNumber = placeNumber())
        else -> when (order?.pickUpOption ?: ReservationType.TOGO.value) {
            ReservationType.HERE.value -> PickupOption.Here(placeNumber = order?.placeNumber, bookedSeats = order?.bookedSeats)
            ReservationType.DRIVE_IN.value -> PickupOption.DriveIn
            PickupOptionType.TRAIN.deliveryOptionValue() -> PickupOption.Train(vagonNumber(), placeNumber())
            else -> PickupOption.ToGo
        }
    }

    fun setPickUpOption(value: Int) {
        order?.pickUpOption = value
        // Keeps isToGo in step with the stored option, so only the to-go value sets it true.
        setIsTogo(value == ReservationType.TOGO.value)
    }

    fun setPickUpOptionType(pickupOptionType: PickupOptionType) {
        // Any other type, such as TRAIN, is stored as to-go; setVagonNumber is how the train value
        // gets stored.
        val value = when (pickupOptionType) {
            PickupOptionType.EAT_IN -> ReservationType.HERE.value
            PickupOptionType.TO_GO -> ReservationType.TOGO.value
            PickupOptionType.DRIVE_IN -> ReservationType.DRIVE_IN.value
            else -> ReservationType.TOGO.value
        }
        setPickUpOption(value)
    }

    /**
     * Replaces any current order with one built from the invite: table, seats, pickup option and
     * requestedTime come from the model, and marking setup done and invited keeps the pickup
     * settings screen from showing.
     */
    fun preselectOrderOption(restaurant: Restaurant, model: InviteDialogViewModel) {
        order = Order()
        order?.meals = ArrayList()
        order?.restaurant = restaurant
        order?.pickupMethodAndTimeWasSetuped = true
        order?.invitedOrder = true
        order?.placeNumber = model.order.tableNumber
        order?.bookedSeats = model.order.bookedSeats

        val tr = Calendar.getInstance()
        tr.time = model.date
        requestedTime = tr

        order?.pickUpOption = model.order.pickUpOption
        notifyOrderStateChanged()
    }

    var requestedTime: Calendar? = null

    fun shouldShowTrainSettings() : Boolean {
        // Train settings stay needed until both a place and a wagon number are set.
        return order?.restaurant?.hasTrain() == true && (placeNumber() < 0 || vagonNumber() < 0)
    }

    companion object {
        /**
         * Shared instance; other instances would see the same order but their own voucher and
         * requestedTime.
         */
        val shared = OrderStateManager()
    }
}

/**
 * Festival mode never shows the settings; otherwise they show only when there is no place, no
 * wagon and no invite.
 */
fun Order.shouldShowPickupMethodAndTimesettings(): Boolean {
    if (restaurant.isFestivalMode()) return false

    return placeNumber == null && !invitedOrder && vagonNumber == null
}

fun Order.isDriveInOrder(): Boolean {
    return pickUpOption != null && pickUpOption == ReservationType.DRIVE_IN.value
}
