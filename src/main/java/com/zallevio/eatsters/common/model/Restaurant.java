/*
 * Holds a restaurant's profile, pricing, location, loyalty, scoring and opening data, filled
 * mainly through Gson, with @SerializedName mapping snake_case JSON keys onto the fields. Most
 * members are plain access. The logic lies in the meal helpers and in getTodayClosingAt, which
 * scales its stored value. The meal helpers filter the meals list by category id, with -1 standing
 * for all, and build the category list offered for browsing. They need meals to be set, since they
 * iterate it directly.
 */
package com.zallevio.eatsters.common.model;

import com.zallevio.eatsters.common.managers.order_state_manager.PickupOptionType;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Restaurant {
    private int id;
    private String name;
    private String description;
    /**
     * Left null by both constructors until setMeals or deserialization fills it; the category
     * helpers iterate it without a null check.
     */
    private List<Meal> meals;
    @SerializedName("picture_url")
    private String photo;
    @SerializedName("max_loyalty")
    private int loyalityMax;
    @SerializedName("packaging_price")
    private double packagingPrice;
    private double longitude;
    private double latitude;
    private double distance;
    private int loyalty;
    @SerializedName("loyalty_description")
    private String loyaltyDescription;
    private double score;
    @SerializedName("total_scores_count")
    private int totalScoresCount;
    private String address, category, currency;
    @SerializedName("is_open")
    private boolean isOpen;
    @SerializedName("is_active")
    private boolean isActive;
    @SerializedName("prep_time_min")
    private int preptimeMin;
    @SerializedName("prep_time_max")
    private int preptimeMax;
    @SerializedName("average_preptime")
    private int averagePreptime;
    @SerializedName("special_behavior")
    private int specialBehavior;
    private String phone;
    private boolean subscribed;
    @SerializedName("is_festival_mode")
    private boolean isFestivalMode;
    @SerializedName("business_hours")
    private List<BusinessHour> businessHours;
    @SerializedName("has_leftovers")
    private boolean hasLeftovers;
    @SerializedName("has_happy_hours")
    private boolean hasHappyHours;
    @SerializedName("drive_latitude")
    private Double driveLatitude;
    @SerializedName("drive_longitude")
    private Double driveLongitude;
    /**
     * Stored as received; getTodayClosingAt returns it multiplied by 1000.
     */
    @SerializedName("today_closing_at")
    private long todayClosingAt;
    @SerializedName("followers_count")
    private int followersCount;
    /**
     * Not annotated and only set through setSortedBusinessHours; nothing in this class derives it
     * from businessHours.
     */
    private List<BusinessHour> sortedBusinessHours;
    /**
     * pickupOptions has no serialized-name annotation and, like deliveryOptions, no accessor in
     * this class; protected access lets subclasses and same-package code reach both.
     */
    protected List<PickupOptionType> pickupOptions;
    @SerializedName("is_self_service")
    private boolean isSelfService;
    @SerializedName("delivery_options")
    protected List<Integer> deliveryOptions;

    /**
     * Example: a stored 3600 is returned as 3600000. The long field promotes the multiplication to
     * long arithmetic.
     */
    public long getTodayClosingAt(){
        return todayClosingAt*1000;
    }

    /**
     * Creates a placeholder carrying only an id; every other field keeps its default, so meals is
     * null.
     */
    public Restaurant(int id){
        this.id=id;
    }

    /**
     * Sets only loyalityMax, name and packaging price; id stays 0.
     */
    public Restaurant(int loyalityMax, String name, double packagingPrice) {
        this.loyalityMax = loyalityMax;
        this.name = name;
        this.packagingPrice=packagingPrice;
    }

    public String getPhone() {
        return phone;
    }

    public int getId() {
        return id;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setMeals(List<Meal> meals) {
        this.meals = meals;
    }

    public List<Meal> getMeals() {
        return meals;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public double getPackagingPrice() {
        return packagingPrice;
    }

    public void setPackagingPrice(double packagingPrice) {
        this.packagingPrice = packagingPrice;
    }

    public int getLoyalityMax() {
        return loyalityMax;
    }

    public void setLoyalityMax(int loyalityMax) {
        this.loyalityMax = loyalityMax;
    }

    public double getDistance() {
        return distance;
    }

    public int getLoyalty() {
        return loyalty;
    }

    public String getLoyaltyDescription() {
        return loyaltyDescription;
    }

    public String getAddress() {
        return address;
    }

    public String getCurrency() {
        return currency;
    }

    public String getCategory() {
        return category;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public int getPreptimeMax() {
        return preptimeMax;
    }

    public int getPreptimeMin() {
        return preptimeMin;
    }

    /**
     * Get all meals from the restaurant depending on the given category id.
     * In case of -1 is given, get all meals.
     *
     * @param category -1 for all categories
     * @return Meals per category
     */
    public List<Meal> getMealsAccordingCategory(int category) {

        // Allocated up front even though the -1 branch returns without using it.
        List<Meal> result = new ArrayList<Meal>();

        if (category == -1) {
            // Returns the restaurant's own list object, not a copy, so callers that modify it
            // change the restaurant's meals; if meals is null, this returns null.
            return getMeals();
        } else {
            // Any other id builds a new list in menu order. Example: meals in categories 1, 2, 1
            // with category 1 give the first and third meal.
            for (Meal meal : getMeals()) {
                if (meal.getCategory() == category) {
                    result.add(meal);
                }
            }
        }
        return result;
    }

    /**
     * Unlike the method of the same name in Order, -1 gets no special case here: it counts only
     * meals whose category is -1, and a null meals list throws NullPointerException.
     */
    public int getNumberOfSelectedMealsInCategory(int category) {
        int numMealsInCategory = 0;
        for (Meal meal : meals) {
            if (meal.getCategory() == category) {
                numMealsInCategory++;
            }
        }
        return numMealsInCategory;
    }

    /**
     * Get all categories of the meals belonging <br>
     * to the merchant + the "all meals" category.
     * If there are two entries or fewer, only the "all meals" category is kept.
     * @return the categories, starting with "all meals"
     */
    public List<MealCategory> getAllCategories() {
        // Category uniqueness relies on MealCategory's equals, since contains compares with it.
        List<MealCategory> result = new ArrayList<>();

        result.add(new MealCategory("All", -1));

        // Categories are added in the order their first meal appears.
        for (Meal meal : getMeals()) {
            if (!result.contains(meal.getMealCategory())) {
                result.add(meal.getMealCategory());
            }
        }

        // Example: meals in categories A, A, B give [All, A, B] and are kept; meals only in A give
        // [All, A], which collapses to [All], so a single real category is not offered separately.
        if (result.size() <=2) {
            result.clear();
            // A fresh All entry is added after clearing, keeping All first in every case.
            result.add(new MealCategory("All", -1));
        }

        return result;
    }

    public int getSpecialBehavior() {
        return specialBehavior;
    }

    public void setSpecialBehavior(int specialBehavior) {
        this.specialBehavior = specialBehavior;
    }

    /**
     * @return true if subscribed, otherwise false
     */
    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public boolean isFestivalMode() {
        return isFestivalMode;
    }

    public List<BusinessHour> getBusinessHours() {
        return businessHours;
    }

    public boolean hasLeftovers() {
        return hasLeftovers;
    }

    public boolean hasHappyHours() {
        return hasHappyHours;
    }

    public Double getDriveLatitude() {
        return driveLatitude;
    }

    public Double getDriveLongitude() {
        return driveLongitude;
    }

    public double getScore() {
        return score;
    }

    public int getTotalScoresCount() {
        return totalScoresCount;
    }

    public int getFollowersCount() {
        return followersCount;
    }

    public int getAveragePreptime() {
        return averagePreptime;
    }

    public List<BusinessHour> getSortedBusinessHours() {
        return sortedBusinessHours;
    }

    public void setSortedBusinessHours(List<BusinessHour> sortedBusinessHours) {
        this.sortedBusinessHours = sortedBusinessHours;
    }

    public boolean isSelfService() {
        return isSelfService;
    }

    public void setSelfService(boolean selfService) {
        isSelfService = selfService;
    }
}
