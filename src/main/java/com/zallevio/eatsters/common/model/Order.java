/*
 * Models a customer order as a list of meals plus price extras (tip, round-up, delivery, voucher)
 * and seating or pickup details. getTotalPrice rebuilds the total from the meals on every call. As
 * a side effect it refreshes totalPrice, totalPriceWithoutVoucher and appliedCouponValue, so those
 * fields reflect the latest computation; getAppliedCouponValue runs one before reading. The meals
 * list is held by reference, so lists passed in or returned are shared with callers.
 */
package com.zallevio.eatsters.common.model;

import java.util.ArrayList;
import java.util.List;

public class Order{

    private int amount;
    private double totalPrice;
    private int prepTime;
    /**
     * Starts empty so addMeal works on a default-constructed order; the constructor and setMeals
     * replace it with the caller's list.
     */
    private List<Meal> meals = new ArrayList<Meal>();
    private Integer pickUpOption;
    private Boolean invitedOrder=false,pickupMethodAndTimeWasSetuped=false;
    private Voucher voucher;
    private Restaurant restaurant;
    private int id;
    /**
     * Written by getTotalPrice before any discount; stays 0 until that method or the setter runs.
     */
    private double totalPriceWithoutVoucher;
    private boolean tipAdded=false;
    private double tip=0;
    private double roundUp=0;
    private boolean isToGo=true;

    private Integer placeNumber;
    private String number;
    private Integer bookedSeats;
    private boolean loyaltyClaim=false;
    /**
     * Discount taken in the last total computation, or null when none was applied.
     */
    private Double appliedCouponValue;

    private double delivery=0;
    private Integer vagonNumber;

    public Order(){}

    public Order(List<Meal> meals, int amount, double totalPrice, int prepTime) {
        this.meals = meals;
        this.amount = amount;
        this.totalPrice = totalPrice;
        this.prepTime = prepTime;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Restaurant getRestaurant() {
        return restaurant;
    }

    public void setRestaurant(Restaurant restaurant) {
        this.restaurant = restaurant;
    }

    public List<Meal> getMeals() {
        return meals;
    }

    /**
     * Counts meal entries, not their quantities: one meal with amount 3 counts as 1, and the
     * amount field is not read.
     */
    public int getAmount() {
        return meals.size();
    }

    public double getTotalPrice(Boolean skipVooucher) {
        return getTotalPrice(skipVooucher, false, false);
    }

    /**
     * Each flag is unboxed, so a null flag throws NullPointerException. Example: meals at 5.0 x2
     * and 3.0 x1 give 13.0; tip 2.0 gives 15.0; round-up 0.5 gives 15.5, which is stored as the
     * pre-voucher total before any discount.
     */
    public double getTotalPrice(Boolean skipVooucher, Boolean skipRoundUp, Boolean skipTip) {

        // Reset so repeated calls rebuild the total rather than accumulate onto it.
        totalPrice = 0;
        for (Meal meal : meals) {
            totalPrice += meal.getFullPrice() * meal.getAmount();
        }

        // Tip counts only when positive and not skipped. Round-up counts whenever not skipped,
        // even if zero or negative. Delivery counts whenever positive and has no skip flag.
        if (tip > 0 && !skipTip){
            totalPrice += tip;
        }

        if (!skipRoundUp){
            totalPrice += roundUp;
        }

        if (delivery > 0){
            totalPrice += delivery;
        }

        totalPriceWithoutVoucher=totalPrice;

        // The voucher computes its discount from the pre-discount total; the amount is kept for
        // getAppliedCouponValue.
        if (voucher != null && voucher.getDiscount()>0 && !skipVooucher) {
            appliedCouponValue = voucher.actualDiscount(totalPrice);
            totalPrice-=appliedCouponValue;
        } else{
            // Cleared so a removed or zero-discount voucher leaves no stale value.
            appliedCouponValue=null;
        }

        return totalPrice;
    }

    public double getTotalPrice() {
        return getTotalPrice(false);
    }

        /**
         * Returns the longest meal prep time and stores it in prepTime; meals with 10, 25 and 15
         * give 25. An empty list returns prepTime unchanged, and a null list returns 0.
         */
        public int getPrepTime() {
        int counter=0;
        if(meals != null){
            for(int i =0; i< meals.size(); i++){
                // Seeds the maximum with the first meal so a stale prepTime from an earlier call
                // or setter can't outrank current values.
                if(counter==0){
                    prepTime=meals.get(i).getPrepTime();
                    counter++;
                }
                if(meals.get(i).getPrepTime() >= prepTime){
                    prepTime=meals.get(i).getPrepTime();
                }
            }
            return prepTime;
        } else
        return 0;
    }

    public void setMeals(List<Meal> meals) {
        this.meals = meals;
    }

    public void addMeal(Meal meal){
        meals.add(meal);
    }

    public void setTotalPrice(double totalPrice) {
        this.totalPrice = totalPrice;
    }

    public void setPrepTime(int prepTime) {
        this.prepTime = prepTime;
    }

    public boolean isValid() {
        for (Meal meal : getMeals()) {
            if (meal.isValid() == false) {
                return false;
            }
        }

        return true;
    }

    /**
     * -1 means all categories and returns the entry count.
     */
    public int getNumberOfSelectedMealsInCategory(int category) {
        if (category == -1) {
            return meals.size();
        } else {
            int numMealsInCategory = 0;
            for (Meal meal : meals) {
                if (meal.getCategory() == category) {
                    numMealsInCategory++;
                }
            }
            return numMealsInCategory;
        }
    }

    /**
     * @return True if all meals in the order are leftovers.
     */
    public boolean isLeftoverOrder() {

        // An empty list passes the loop and returns true; only null returns false.
        if(meals != null) {
            for (Meal meal : meals) {
                if (!meal.isLeftover())
                    return false;
            }
            return true;
        }

        return false;
    }

    public double getDelivery() {
        return delivery;
    }

    public void setDelivery(double delivery) {
        this.delivery = delivery;
    }

    public boolean isTipAdded() {
        return tipAdded;
    }

    public void setTipAdded(boolean tipAdded) {
        this.tipAdded = tipAdded;
    }

    public double getTip() {
        return tip;
    }

    public void setTip(double tip) {
        this.tip = tip;
    }

    public boolean isToGo() {
        return isToGo;
    }

    public void setToGo(boolean toGo) {
        isToGo = toGo;
    }

    public Integer getPlaceNumber() {
        return placeNumber;
    }

    public void setPlaceNumber(Integer placeNumber) {
        this.placeNumber = placeNumber;
    }
    public void setNumber(String number) {
        this.number = number;
    }

    public String getNumber() {return number;}

    public Integer getBookedSeats() {
        return bookedSeats;
    }

    public void setBookedSeats(Integer bookedSeats) {
        this.bookedSeats = bookedSeats;
    }

    public boolean isLoyaltyClaim() {
        return loyaltyClaim;
    }

    public void setLoyaltyClaim(boolean loyaltyClaim) {
        this.loyaltyClaim = loyaltyClaim;
    }

    public double getTotalPriceWithoutVoucher() {
        return totalPriceWithoutVoucher;
    }

    public void setTotalPriceWithoutVoucher(double totalPriceWithoutVoucher) {
        this.totalPriceWithoutVoucher = totalPriceWithoutVoucher;
    }

    public void setVoucher(Voucher voucher) {
        this.voucher = voucher;
    }

    public Voucher getVoucher() {
        return voucher;
    }

    public Boolean getPickupMethodAndTimeWasSetuped() {
        return pickupMethodAndTimeWasSetuped;
    }

    public void setPickupMethodAndTimeWasSetuped(Boolean pickupMethodAndTimeWasSetuped) {
        this.pickupMethodAndTimeWasSetuped = pickupMethodAndTimeWasSetuped;
    }

    public Integer getPickUpOption() {
        return pickUpOption;
    }

    public void setPickUpOption(Integer pickUpOption) {
        this.pickUpOption = pickUpOption;
    }

    /**
     * Recomputes with the voucher, tip and round-up applied so the value matches the current
     * meals, and overwrites the cached totals.
     */
    public Double getAppliedCouponValue() {
        getTotalPrice();
        return appliedCouponValue;
    }

    public Boolean getInvitedOrder() {
        return invitedOrder;
    }

    public void setInvitedOrder(Boolean invitedOrder) {
        this.invitedOrder = invitedOrder;
    }

    public double getRoundUp() {
        return roundUp;
    }

    public void setRoundUp(double roundUp) {
        this.roundUp = roundUp;
    }

    public Integer getVagonNumber() {
        return vagonNumber;
    }

    public void setVagonNumber(Integer vagonNumber) {
        this.vagonNumber = vagonNumber;
    }
}
