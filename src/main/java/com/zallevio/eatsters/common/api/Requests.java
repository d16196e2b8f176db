/*
 * Gson request bodies for creating an order. OrderParent wraps an OrderRequest under the key
 * "order", and that wrapper is what ApiService.getOrderId posts. OrderRequest carries the items,
 * totals, tip, timing, pickup and seating options, coupon, discounts and additions. OrderItem is
 * usually built from a Meal. Discount turns a price with a discount back into one without it, and
 * the reverse, always treating amount as a percentage whatever discountType holds.
 */
package com.zallevio.eatsters.common.api;

import com.zallevio.eatsters.common.model.AdditionalOrderItem;
import com.zallevio.eatsters.common.model.ISideDish;
import com.zallevio.eatsters.common.model.Meal;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Requests {

    /**
     * Serializes as {"order": {...}}, with the OrderRequest nested under that key.
     */
    public static class OrderParent {
        @SerializedName("order")
        public OrderRequest order;

        public OrderParent(OrderRequest order) {
            this.order = order;

        }
    }

    public static class Discount {

        @SerializedName("type")
        public String discountType;

        @SerializedName("amount")
        public Integer amount;

        public Discount(String discountType, Integer amount) {
            this.discountType = discountType;
            this.amount = amount;
        }

        /**
         * Reverses applyDiscount as price × 100 / (100 − amount), so 80 with amount 20 gives 100.
         * For amounts 0 and 100 the input is returned unchanged, since 100 would divide by zero.
         * amount is unboxed here, so it must not be null.
         */
        public double priceWithoutDiscount(double priceWithDiscount) {
            if (amount == 0 || amount == 100) {
                return priceWithDiscount;
            } else {
                return priceWithDiscount * 100 / (100 - amount);
            }
        }

        /**
         * Price × (100 − amount) / 100, so 100 with amount 20 gives 80; amount 100 returns exactly
         * 0.
         */
        public double applyDiscount(double priceWithoutDiscount) {
            if (amount == 100) {
                return 0;
            } else {
                return priceWithoutDiscount * (100 - amount) / 100;
            }
        }
    }

    /**
     * Boxed fields may be null, while primitive fields always carry a value, 0 or false when not
     * set.
     */
    public static class OrderRequest {

        @SerializedName("order_items_attributes")
        public List<OrderItem> orderedMeals;

        @SerializedName("total")
        public double total;

        @SerializedName("total_without_discount")
        public double totalWithoutDiscount;

        @SerializedName("applied_coupon_value")
        public Double appliedCouponValue;

        @SerializedName("included_tip")
        public double includedTip;

        @SerializedName("preptime")
        public int prepTime;

        @SerializedName("requested_time")
        public Long requestedTime;

        @SerializedName("restaurant_id")
        public int restaurantId;

        @SerializedName("to_box")
        public boolean toBox;

        @SerializedName("carriage")
        public Integer carriage;

        @SerializedName("table_number")
        public Integer tableNumber;

        @SerializedName("booked_seats")
        public Integer bookedSeats;

        @SerializedName("loyalty_claim")
        public Boolean loyaltyClaim;

        /**
         * Named redeemCodeId in Java but sent under the JSON key coupon_id.
         */
        @SerializedName("coupon_id")
        public Integer redeemCodeId;

        @SerializedName("discounts")
        public List<Discount> discounts;

        @SerializedName("pick_up_option")
        public Integer pickUpOption;

        @SerializedName("additions")
        public List<AdditionalOrderItem> additionalOrderItems;

        /**
         * Every argument is stored as given, lists included, so changing a passed list later also
         * changes this request.
         */
        public OrderRequest(
                List<OrderItem> orderedMeals,
                double total,
                double totalWithoutDiscount,
                Double appliedCouponValue,
                double includedTip,
                int prepTime,
                Long requestedTime,
                int restaurantId,
                boolean toBox,
                Integer carriage,
                Integer tableNumber,
                Integer bookedSeats,
                Boolean loyaltyClaim,
                Integer redeemCodeId,
                List<Discount> discounts,
                Integer pickUpOption,
                List<AdditionalOrderItem> additionalOrderItems
        ) {

            this.orderedMeals = orderedMeals;
            this.total = total;
            this.totalWithoutDiscount = totalWithoutDiscount;
            this.appliedCouponValue = appliedCouponValue;
            this.includedTip = includedTip;
            this.prepTime = prepTime;
            this.requestedTime = requestedTime;
            this.restaurantId = restaurantId;
            this.toBox = toBox;
            this.carriage = carriage;
            this.tableNumber = tableNumber;
            this.bookedSeats = bookedSeats;
            this.loyaltyClaim = loyaltyClaim;
            this.redeemCodeId = redeemCodeId;
            this.discounts = discounts;
            this.pickUpOption = pickUpOption;
            this.additionalOrderItems = additionalOrderItems;
        }
    }

    /**
     * The Java name count is sent under the JSON key "amount"; isLeftOver and isHappyHour go as
     * is_leftover and is_happy_hour.
     */
    public static class OrderItem {

        @SerializedName("meal_id")
        private Integer mealId;

        @SerializedName("price")
        private double price;

        @SerializedName("amount")
        private int count;

        @SerializedName("note")
        private String note;

        @SerializedName("order_item_side_dishes_attributes")
        private List<ISideDish> sideDishes;

        @SerializedName("is_leftover")
        private boolean isLeftOver;

        @SerializedName("is_happy_hour")
        private boolean isHappyHour;

        /**
         * Copies the meal's leftover-or-meal id, computed price, amount, note and checked side
         * dishes; isHappyHour is true only when a happy hour exists and is active.
         */
        public OrderItem(Meal meal) {

            this.mealId = meal.getMealOrLeftOverId();
            this.price = meal.getComputedPrice();
            this.count = meal.getAmount();
            this.note = meal.getNote();
            this.sideDishes = meal.getCheckedDishes();
            this.isLeftOver = meal.isLeftover();
            this.isHappyHour = meal.getHappyHour() != null && meal.getHappyHour().isActive();
        }

        /**
         * This constructor leaves isLeftOver and isHappyHour false.
         */
        public OrderItem(Integer mealId, double price, int amount, String note, List<ISideDish> sideDishes) {
            this.mealId = mealId;
            this.price = price;
            this.count = amount;
            this.note = note;
            this.sideDishes = sideDishes;
        }

        public void setNote(String note) {
            this.note = note;
        }

        public List<ISideDish> getSideDishes() {
            return sideDishes;
        }
    }

}
