/*
 * Shared numeric codes, strings and thresholds used across the app, all as compile-time constants.
 * Toasts matches server error codes against the status constants. MyCategory turns the category
 * ids into labels, and MyCurrency turns the currency symbols into Currency objects. Preferences
 * uses the rate-app count as its default.
 */
package com.zallevio.eatsters.common.util;

/**
 * Holds only static final fields, so each int and String value here is inlined into the code that
 * reads it.
 */
public class Constants {
    public static final String RETURN_URL = "www.foodapp.example";
    public static final String NOTIFICATION_URL = "www.foodapp.example";
    public static final String STATUS_OK_STRING = "success";
    public static final int OK_CODE = 1;
    public static final int PERSISTENT_NOTIFICATION_CODE = 22;
    public static final int STATUS_OK = 200;
    /**
     * Toasts checks RESTAURANT_CLOSED_CODE and STATUS_NOT_ENOUGH_LEFTOVER_PORTIONS to choose a
     * specific message; other codes fall through to its generic text.
     */
    public static final int STATUS_NICKNAME_TAKEN = 4011;
    public static final int RESTAURANT_CLOSED_CODE = 6011;
    public static final int STATUS_NOT_ENOUGH_LEFTOVER_PORTIONS = 6012;
    public static final int COVID = 1;
    public static final int SIDES = 2;
    public static final int DRINKS = 3;
    public static final int VARIANTS = 1;
    public static final int OTHER = 4;
    /**
     * Category ids run 0 to 25 without gaps. Adding one also needs a case in
     * MyCategory.getCategory, or the id will show the "all" label.
     */
    public static final int CATEGORY_OTHER = 0;
    public static final int CATEGORY_ASIAN = 1;
    public static final int CATEGORY_BBQ = 2;
    public static final int CATEGORY_GLUTEN_FREE = 3;
    public static final int CATEGORY_BURGER = 4;
    public static final int CATEGORY_PASTA = 5;
    public static final int CATEGORY_DESSERT = 6;
    public static final int CATEGORY_INDIAN = 7;
    public static final int CATEGORY_COFFEE = 8;
    public static final int CATEGORY_KEBAB = 9;
    public static final int CATEGORY_MEXICAN = 10;
    public static final int CATEGORY_PIZZA = 11;
    public static final int CATEGORY_SOUP = 12;
    public static final int CATEGORY_BREAKFAST = 13;
    public static final int CATEGORY_RAW = 14;
    public static final int CATEGORY_SEA_FOOD = 15;
    public static final int CATEGORY_SALAD = 16;
    public static final int CATEGORY_SANDWICH = 17;
    public static final int CATEGORY_SMOOTHIE = 18;
    public static final int CATEGORY_STEAK = 19;
    public static final int CATEGORY_STREET_FOOD = 20;
    public static final int CATEGORY_SUSHI = 21;
    public static final int CATEGORY_TRADITIONAL = 22;
    public static final int CATEGORY_VEGAN = 23;
    public static final int CATEGORY_VEGETARIAN = 24;
    public static final int CATEGORY_ICE_CREAM = 25;
    public static final double REWARD_POINT_THRESHOLD = 5;

    /**
     * MyCurrency switches on the symbol strings and maps them to the official code strings below.
     */
    public static final String CZK = "Kč";
    public static final String CZK_OFFICIAL = "CZK";
    public static final String EUR = "€";
    public static final String USD = "$";
    public static final String EUR_OFFICIAL = "EUR";
    public static final String USD_OFFICIAL = "USD";

    public static final int SUCCESS_RESULT = 0;
    public static final int FAILURE_RESULT = 1;
    /**
     * RECEIVER, RESULT_DATA_KEY and LOCATION_DATA_EXTRA are built by appending a suffix to this
     * prefix, so changing it changes all three keys.
     */
    public static final String PACKAGE_NAME = "com.google.android.gms.location.sample.locationaddress";
    public static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";
    public static final String RESULT_DATA_KEY = PACKAGE_NAME + ".RESULT_DATA_KEY";
    public static final String LOCATION_DATA_EXTRA = PACKAGE_NAME + ".LOCATION_DATA_EXTRA";
    /**
     * Preferences.getLaunchesToRemindToRateApp returns this value until a count has been stored.
     */
    public static final int LAUNCHES_TO_REMIND_TO_RATE_APP = 5;
    public static final int ORDERS_TO_REMIND_TO_RATE_APP = 2;
    public static final String TERMS_AND_CONDITIONS_URL = "https://foodapp.example/vop";


}
