/*
 * Holds the event names, bundle keys and flow labels that the analytics logger sends. The group
 * before the blank line mixes event names with parameter keys for screen, flow and item fields.
 * The group after it holds flow labels, and unknownFlow is the default flow value in screenView.
 */
package com.zallevio.eatsters.common.analitics

class AK {
    companion object {
        const val appLaunch = "appLaunch"
        /**
         * Key for the screen name inside APP_SCREEN_VIEW events.
         */
        const val APP_SCREEN_NAME = "app_screen_name"
        const val APP_SCREEN_VIEW = "app_screen_view"
        const val signUp = "signUp"
        const val singIn = "singIn"
        const val orderTrackStatus = "orderTrackStatus"
        const val skipAuth = "skipAuth"
        const val signInSuccessfull = "signInSuccessfull"
        const val signUpSuccessfull = "signUpSuccessfull"
        const val allowLocations = "allowLocations"
        const val disableLocations = "disableLocations"
        const val searchTrainTapped = "searchTrainTapped"
        const val scanQrCodeAction = "scanQrCodeAction"
        const val manualCodeAction = "manualCodeAction"
        const val allRestaurants = "allRestaurants"
        const val nearbyScreen = "nearbyScreen"
        const val searchMealOrRetaurantTapped = "searchMealOrRetaurantTapped"
        const val searchResultFlow = "searchResultFlow"
        /**
         * Bundle key for the flow label in screen-view events.
         */
        const val FLOW_NAME_KEY = "flow_name"
        const val APP_ITEM_ID = "app_item_id"
        const val APP_ITEM_NAME = "app_item_name"
        const val APP_ITEM_TYPE = "app_item_type"
        /**
         * Event name for item selection; its bundle carries the three APP_ITEM keys above.
         */
        const val ITEM_CLICK = "item_click"
        const val nearbySelectRestaurant = "nearbySelectRestaurant"
        const val allRestaurantsSelectRestaurant = "allRestaurantsSelectRestaurant"
        const val restaurantDetails = "restaurantDetails"
        const val mealCustomization = "mealCustomization"
        const val nearbyCheckoutTapped = "nearbyCheckoutTapped"
        const val restaurantDetailsCheckoutTapped = "restaurantDetailsCheckoutTapped"
        const val mealCustomizationCheckoutTapped = "mealCustomizationCheckoutTapped"
        const val orderOverview = "orderOverview"
        const val ordersList = "ordersList"
        const val orderDetails = "orderDetails"
        const val orderWasSuccessFull = "orderWasSuccessFull"
        const val orderWasCanceled = "orderWasCanceled"
        const val openFromDeepLink = "openFromDeepLink"
        const val openFromKioskDeepLink = "openFromKioskDeepLink"
        const val openFromOrderNotification = "openFromOrderNotification"

        /**
         * Label used when a screen view is logged without naming a flow.
         */
        const val unknownFlow = "unknownFlow"
        const val allRestaurantsFlow = "allRestaurantsFlow"
        const val nearbyFlow = "nearbyFlow"
        const val nearbyRestaurantDetailsFlow = "nearbyRestaurantDetailsFlow"
        const val qrCodeFlow = "QRCodeFlow"
        const val manualCodeFlow = "ManualCodeFlow"
        const val orderListFlow = "orderDetailsFlow"
        const val orderNotificationFlow = "orderNotificationFlow"
    }
}
