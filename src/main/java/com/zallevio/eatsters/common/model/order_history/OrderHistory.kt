/*
 * Models one past or current order as Gson reads it from JSON, with most setters private so values
 * come from deserialization. Restaurant details are read through the restaurant field, which
 * starts as Restaurant(-1) until JSON or a caller replaces it. Four methods map the status string
 * against OrderHistoryStatus to Android string or drawable resource ids. Each of them first checks
 * isRefaunded, which takes priority over the status. Leftover-only orders that are still active
 * count as waiting for pickup in two of them. Remaining preparation time is formatted from
 * readyAt, and compareTo sorts by secondsLeft.
 */
package com.zallevio.eatsters.common.model.order_history

import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.api.Requests
import com.zallevio.eatsters.common.model.AdditionalOrderItem
import com.zallevio.eatsters.common.model.Restaurant
import com.zallevio.eatsters.common.model.User
import com.zallevio.eatsters.common.model.Voucher
import com.google.gson.annotations.SerializedName
import java.util.Date
import kotlin.math.abs

class OrderHistory: Comparable<OrderHistory> {
   var id: Int = 0
      private set
   var total: Double = 0.0
      private set
   @SerializedName("total_without_discount")
   var totalWithoutDiscount: Double = 0.0
      private set
   var status: String? = null
      private set
   @SerializedName("additions")
   var additionalOrderItems: List<AdditionalOrderItem>? = null

   @SerializedName(value = "created_at", alternate = arrayOf("order_created_at"))
   var createdAt: Date? = null
      private set
   @SerializedName("refunded_amount")
   var refundedAmount: Double = 0.0
      private set

   @SerializedName("applied_coupon_value")
   var appliedCouponValue: Double = 0.0
      private set
   @SerializedName("user")
   var user: User? = null
   @SerializedName("updated_at")
   val updatedAt: Date? = Date()
   @SerializedName("coupon")
   var voucher: Voucher? = null
   @SerializedName("included_tip")
   var includedTip: Double = 0.0
      private set

   @SerializedName("seconds_left")
   var secondsLeft: Int = 0
      private set
   @SerializedName("refunded_reason")
   var refundedReason: String? = null
      private set

   @SerializedName("prep_time")
   var prepTime: Int = 0
      private set
   var inviteCode: String?=null

   @SerializedName("requested_time")
   var requestedTime: Date? = null
      private set
   @SerializedName("arrived_at")
   var arrivedAt: Date? = null
      private set
   // Seconds since the epoch; getReadyAt() returns milliseconds
   @SerializedName("ready_at")
   private var readyAt: Long = 0
   @SerializedName("table_number")
   var tableNumber: Int? = null
      private set
   @SerializedName("booked_seats")
   var bookedSeats: Int? = null
      private set
   var number: String? = null
      private set

   @SerializedName("is_canceled")
   var isCanceled: Boolean = false
      private set
   @SerializedName("is_festival_mode")
   var isFestivalMode: Boolean = false
      private set


   @SerializedName("pick_up_option")
   var pickUpOption: Int? = null
      private set

   @SerializedName("carriage")
   var wagonNumber:Int? = null

   @SerializedName("order_items")
   val orderHistoryItems = emptyList<OrderHistoryItem>()

   @SerializedName("discounts")
   var discounts: List<Requests.Discount>? = null

   /**
    * Each restaurant getter below reads this object, so they return the placeholder's values until
    * a real restaurant is set.
    */
   var restaurant: Restaurant = Restaurant(-1)

   val restaurantId: Int
      get() = restaurant.id

   val restaurantName: String
      get() = restaurant.name

   val restaurantLatitude: Double
      get() = restaurant.latitude

   val restaurantLongitude: Double
      get() = restaurant.longitude

   val currency: String
      get() = restaurant.currency

   val address: String
      get() = restaurant.address

   val phone: String
      get() = restaurant.phone

   val restaurantClosedAt: Long
      get() = restaurant.todayClosingAt

   /**
    * Converts the server's seconds to milliseconds; for example, 90 becomes 90000, which matches
    * Date().time in prepTimeTimeLeft.
    */
   fun getReadyAt(): Long {
      return readyAt * 1000
   }

   fun getCreatedAtInt():Long {
      // Throws a NullPointerException when neither created_at nor order_created_at was present.
      return createdAt!!.time
   }


   /**
    * Orders with more secondsLeft come first; for example, this=30 and other=90 gives 60, so this
    * sorts after other.
    */
   override fun compareTo(other: OrderHistory): Int {
      return other.secondsLeft - this.secondsLeft
   }

   /**
    * An empty item list passes the loop and returns true, since every item of zero items counts as
    * leftover.
    */
   fun isLeftoverOrder():Boolean {
      // Gson may leave the list null when "order_items" is missing
      val items: List<OrderHistoryItem>? = orderHistoryItems
      if (items == null) return false
      items.forEach{
         if (!it.isLeftover){
            return false
         }
      }
      return true
   }

   fun getStatusString(): Int {
      // The refund check runs before the status, so a fully refunded order reads as canceled
      // whatever its status says.
      if (isRefaunded()) return R.string.order_canceled
      // An active order made only of leftovers shows as waiting for pickup even while its status
      // is still preparing.
      if (isLeftoverOrder() && isActive()) return R.string.order_waiting_for_pickup
      return when(status) {
         OrderHistoryStatus.PREPARING -> R.string.order_preparing
         OrderHistoryStatus.WAITING_TO_PICKUP -> R.string.order_waiting_for_pickup
         OrderHistoryStatus.CANCELED -> R.string.order_canceled
         OrderHistoryStatus.REFUNDED -> R.string.order_refunded
         OrderHistoryStatus.DONE -> R.string.order_done
         OrderHistoryStatus.DELIVERING -> R.string.order_delivering
         // Only this method and getStateStrip map WAITING_IN_CAR; the other two status methods
         // send it to their else branch.
         OrderHistoryStatus.WAITING_IN_CAR -> R.string.drive_in_processing_info
         else -> R.string.order_waiting_for_restaurant_answer
      }
   }

   fun getStatusTitleString(): Int {
      if (isRefaunded()) return R.string.order_order_canceled
      return when(status) {
         OrderHistoryStatus.PREPARING -> R.string.order_order_preparing
         OrderHistoryStatus.WAITING_TO_PICKUP -> R.string.order_order_waiting_for_pickup
         OrderHistoryStatus.CANCELED -> R.string.order_order_canceled
         OrderHistoryStatus.REFUNDED -> R.string.order_order_refunded
         OrderHistoryStatus.DONE -> R.string.order_order_done
         OrderHistoryStatus.DELIVERING -> R.string.order_order_delivering
         else -> R.string.order_order_waiting_for_restaurant_answer
      }
   }

   /**
    * A null or unknown status, including WAITING_FOR_RESTAURANT_ANSWER, gets the red strip.
    */
   fun getStateStrip(): Int {
      if (isRefaunded()) return R.drawable.order_state_black
      if (isLeftoverOrder() && isActive()) return R.drawable.order_state_green
      return when(status) {
         OrderHistoryStatus.PREPARING -> R.drawable.order_state_yellow
         OrderHistoryStatus.WAITING_TO_PICKUP -> R.drawable.order_state_green
         OrderHistoryStatus.CANCELED -> R.drawable.order_state_black
         OrderHistoryStatus.REFUNDED -> R.drawable.order_state_black
         OrderHistoryStatus.DONE -> R.drawable.order_state_black
         OrderHistoryStatus.DELIVERING -> R.drawable.order_state_green
         OrderHistoryStatus.WAITING_IN_CAR -> R.drawable.order_state_green
         else -> R.drawable.order_state_red
      }
   }

   fun getStatusInfoString(): Int {
      if (isRefaunded()) return R.string.order_info_canceled
      return when(status) {
         OrderHistoryStatus.PREPARING -> R.string.order_info_preparing
         OrderHistoryStatus.WAITING_TO_PICKUP -> R.string.order_info_waiting_for_pickup
         OrderHistoryStatus.CANCELED -> R.string.order_info_canceled
         OrderHistoryStatus.REFUNDED -> R.string.order_info_refunded
         OrderHistoryStatus.DONE -> R.string.order_info_done
         OrderHistoryStatus.DELIVERING -> R.string.order_info_delivering
         else -> R.string.order_info_waiting_for_restaurant_answer
      }
   }

   private fun isRefaunded(): Boolean {
      // Compares with a 1e-6 tolerance rather than ==; for example, total 12.5 with 12.5 refunded
      // gives true, 5.0 refunded gives false, and a total of 0 is never refunded.
      return total > 0 && abs(total - refundedAmount) < 0.000001
   }


   /**
    * A null or unrecognized status counts as active unless the order is fully refunded.
    */
   fun isActive(): Boolean {
      if (isRefaunded()) return false;
      return when(status) {
         OrderHistoryStatus.REFUNDED -> false
         OrderHistoryStatus.CANCELED -> false
         OrderHistoryStatus.DONE -> false
         else -> true
      }
   }

   fun getotalPiceWithRefaund() : Double {
      // For example, 20.0 total with 5.0 refunded gives 15.0; a full refund gives 0.0.
      return total - refundedAmount;
   }

   fun isTrainOrder():Boolean {
      // Only the presence of a carriage value decides this; the number itself is not checked.
      return wagonNumber!=null
   }

   fun prepTimeTimeLeft() : String {
      val currentTime = Date().time
      // Once the ready time has passed, an empty string is returned instead of a negative
      // duration.
      if (getReadyAt() < currentTime)
         return ""
      // Millisecond difference is truncated to whole seconds; for example, 3900 s gives hours 1
      // and minutes 5, so "1h 5min", while 59 s gives "0 min".
      val diff = (getReadyAt() - currentTime) / 1000
      val hours: Long = diff / 3600
      val minutes = diff % 3600 / 60
      if (hours > 0) {
         return "${hours}h ${minutes}min"
      }
      return "$minutes min"
   }
}

/**
 * Server status strings are compared as-is; any other value falls through to the else branch of
 * each mapping.
 */
object OrderHistoryStatus{
   const val PREPARING = "preparing"
   const val WAITING_TO_PICKUP = "waitingToPickup"
   const val CANCELED = "canceled"
   const val REFUNDED = "refunded"
   const val DONE = "done"

   const val WAITING_IN_CAR = "waitingInCar"
   const val DELIVERING = "delivering"
   const val WAITING_FOR_RESTAURANT_ANSWER = "waitingForRestaurantAnswer"
}
