package com.zallevio.eatsters.common.dialogs.order_on_train

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.zallevio.eatsters.BrowseTest
import com.zallevio.eatsters.R
import com.zallevio.eatsters.activities.tabs.MainTabsActivity
import com.zallevio.eatsters.common.fragments.restaurant_details.RestaurantDetailsFragment
import com.zallevio.eatsters.common.model.SearchType
import com.zallevio.eatsters.fragments.search.SearchData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** Order on train as the main tabs start it: a train found in the search opens the wagon-and-seat dialog. */
class OrderOnTrainJobTest : BrowseTest() {

    /** Searches "Rail" from the nearby tab and picks the train it finds; returns the dialog that opens. */
    private fun MainTabsActivity.pickTrainInSearch(): OrderOnTrainDialog {
        openSearch().run {
            type("Rail") { rows -> rows.any { it is SearchData.Item && it.item.searchType() == SearchType.TRAIN } }
            pick("Rail Bistro")
        }
        return ShadowDialog.getShownDialogs().filterIsInstance<OrderOnTrainDialog>().last()
    }

    @Test
    fun aTrainFoundNearbyTakesWagonAndSeatAndOpensTheRestaurantWithThem() {
        signInNewUser()
        locate()
        val main = startMain()
        val dialog = main.pickTrainInSearch()
        val trains = dialog.findViewById<TextView>(R.id.autocompleteTrains)
        waitFor("the trains near the location") { trains.text.toString() == "Rail Bistro" }

        // A wagon without a seat is refused.
        dialog.findViewById<EditText>(R.id.vagonNumber).setText("3")
        dialog.findViewById<View>(R.id.confirm_button).performClick()
        assertTrue(dialog.isShowing)
        assertEquals(" ", dialog.findViewById<TextInputLayout>(R.id.placeNumberLayout).error.toString())

        dialog.findViewById<EditText>(R.id.placeNumber).setText("12")
        dialog.findViewById<View>(R.id.confirm_button).performClick()
        assertFalse(dialog.isShowing)
        idle()
        val details = main.topOfTab() as RestaurantDetailsFragment
        assertEquals(listOf(4, 3, 12), listOf(details.restaurantId, details.vagonNumber, details.placeNumber))
        waitFor("the menu") { details.areMealsLoaded }
        // With both set, the restaurant doesn't ask for them again.
        assertTrue(ShadowDialog.getShownDialogs().filterIsInstance<OrderOnTrainDialog>().none { it.isShowing })
    }
}
