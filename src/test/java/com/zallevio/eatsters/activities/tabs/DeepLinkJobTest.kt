package com.zallevio.eatsters.activities.tabs

import android.content.Intent
import android.net.Uri
import com.zallevio.eatsters.BrowseTest
import com.zallevio.eatsters.R
import com.zallevio.eatsters.activities.SplashActivity
import com.zallevio.eatsters.common.activities.order_summary.OrderSummaryActivity
import com.zallevio.eatsters.common.fragments.orders.KioskOrdersListFragment
import com.zallevio.eatsters.common.fragments.restaurant_details.RestaurantDetailsFragment
import com.zallevio.eatsters.common.managers.order_state_manager.OrderStateManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class DeepLinkJobTest : BrowseTest() {

    private fun open(link: String) = startMain(Intent(Intent.ACTION_VIEW, Uri.parse(link)))

    private fun MainTabsActivity.details(): RestaurantDetailsFragment {
        val details = topModal() as RestaurantDetailsFragment
        waitFor("the restaurant from the server") { details.restaurant?.name != null }
        return details
    }

    @Test
    fun anOrderLinkOpensTheRestaurantWithItsPresets() {
        signIn()
        val details = open("https://eatster.app/download?action=order&restaurant_id=2&place_number=12" +
                "&pickup_option=eat_in&time_option=1800000000&coupon_code=BURGER&meal_id=201&category_id=2").details()
        assertEquals("Burger Dock", details.restaurant!!.name)
        assertEquals(12, details.placeNumber)
        assertEquals("eat_in", details.pickupOption)
        assertEquals(1800000000L, details.pickupTime)
        assertEquals("BURGER", details.couponCode)
        waitFor("the linked meal in the cart") { OrderStateManager.shared.selectedMeals().any { it.id == 201 } }
    }
}
