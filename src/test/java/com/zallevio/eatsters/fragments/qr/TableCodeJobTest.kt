/*
 * Drives the table-code tab, the bottom-navigation item with id 3. Its ToTableFragment hosts a
 * pager whose scan and manual pages are found among its child fragments. A typed code, a scanned
 * code or a scanned app link should put RestaurantDetailsFragment on top of the tab with the
 * restaurant and table from the code. A malformed code gets a toast and an empty field, and a
 * refused camera shows a status text. scan() skips the camera by handing a made-up QR result
 * straight to the BarcodeView's private callback.
 */
package com.zallevio.eatsters.fragments.qr

import android.Manifest
import android.widget.Button
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.mukesh.OtpView
import com.zallevio.eatsters.BrowseTest
import com.zallevio.eatsters.R
import com.zallevio.eatsters.activities.tabs.MainTabsActivity
import com.zallevio.eatsters.common.fragments.restaurant_details.RestaurantDetailsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class TableCodeJobTest : BrowseTest() {

    private fun openTableTab(): MainTabsActivity {
        signIn()
        val main = startMain()
        main.findViewById<BottomNavigationView>(R.id.bottomNavigation).findViewById<android.view.View>(3).performClick()
        idle()
        return main
    }

    private fun MainTabsActivity.table() = topOfTab() as ToTableFragment
    /**
     * Returns the first child fragment of type T in the table fragment and fails if no such page
     * has been created.
     */
    private inline fun <reified T> MainTabsActivity.page(): T =
        table().childFragmentManager.fragments.filterIsInstance<T>().first()

    private fun MainTabsActivity.openedDetails(): RestaurantDetailsFragment {
        val details = topOfTab() as RestaurantDetailsFragment
        // The fragment is on top before its data arrives, so the wait holds until the restaurant's
        // name is set.
        waitFor("the restaurant from the server") { details.restaurant?.name != null }
        return details
    }

    @Test
    fun aTypedTableCodeOpensTheRestaurantAtThatTable() {
        val main = openTableTab()
        val manual = main.page<ToTableManuallyFragment>().requireView()
        val otp = manual.findViewById<OtpView>(R.id.otpView)
        val button = manual.findViewById<Button>(R.id.bContinue)
        otp.setText("00201")
        // Five digits leave Continue disabled.
        assertFalse(button.isEnabled)
        // Six digits: 002 gives restaurant 2 and 015 gives table 15.
        otp.setText("002015")
        button.performClick()
        idle()
        val details = main.openedDetails()
        assertEquals("Burger Dock", details.restaurant!!.name)
        assertEquals(15, details.placeNumber)
    }

    @Test
    fun aMalformedCodeIsRefused() {
        val main = openTableTab()
        val manual = main.page<ToTableManuallyFragment>().requireView()
        // The letter makes the restaurant part non-numeric.
        manual.findViewById<OtpView>(R.id.otpView).setText("00A015")
        manual.findViewById<Button>(R.id.bContinue).performClick()
        idle()
        assertEquals(app.getString(R.string.code_parse_fail), ShadowToast.getTextOfLatestToast())
        assertTrue(main.topOfTab() is ToTableFragment)
        // The refused code is cleared from the field and the tab stays on ToTableFragment.
        assertEquals("", manual.findViewById<OtpView>(R.id.otpView).text.toString())
    }

    @Test
    fun thePagesAreTitledScanThenManual() {
        val main = openTableTab()
        val tabs = main.table().requireView().findViewById<TabLayout>(R.id.tabs)
        val pager = main.table().requireView().findViewById<ViewPager>(R.id.viewPager)
        val adapter = pager.adapter as ToTablePagerAdapter
        // The scan page comes first, then the manual page.
        assertTrue(adapter.getItem(0) is ToTableScanFragment)
        assertEquals(app.getString(R.string.to_table_scan_fragment), tabs.getTabAt(0)!!.text)
        assertEquals(app.getString(R.string.to_table_manual_fragment), tabs.getTabAt(1)!!.text)
    }

    private fun MainTabsActivity.scan(text: String) {
        val scanner = page<ToTableScanFragment>().requireView().findViewById<DecoratedBarcodeView>(R.id.scanner)
        // The field is BarcodeView's private callback, set when scanning starts; reading it lets
        // the test deliver a decode without a camera.
        val field = BarcodeView::class.java.getDeclaredField("callback").apply { isAccessible = true }
        val callback = field.get(scanner.barcodeView) as BarcodeCallback
        // The result has no raw bytes and no points; only the text and the QR format are given.
        callback.barcodeResult(BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null))
        idle()
    }

    @Test
    fun aScannedTableCodeOrAppLinkOpensTheRestaurant() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val main = openTableTab()
        // The app link's id field holds the table code: restaurant 3, table 7.
        main.scan("https://eatster.app/download?id=003007")
        val details = main.openedDetails()
        assertEquals("Zelená Miska", details.restaurant!!.name)
        assertEquals(7, details.placeNumber)

        // Going back returns to the table tab, so the second scan finds the scan page again.
        details.requireActivity().onBackPressed()
        idle()
        // A link with action=order passes the restaurant, place number and pickup option as
        // separate query parameters instead of a table code.
        main.scan("https://eatster.app/download?action=order&restaurant_id=1&place_number=4&pickup_option=drive_in")
        val linked = main.openedDetails()
        assertEquals(1, linked.restaurantId)
        assertEquals(4, linked.placeNumber)
        assertEquals("drive_in", linked.pickupOption)
    }

    @Test
    fun theScannerAsksForTheCameraAndSaysSoWhenRefused() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val main = openTableTab()
        val request = shadowOf(main).lastRequestedPermission
        // The scan page asks for the camera with request code 250.
        assertEquals(250, request.requestCode)
        assertTrue(request.requestedPermissions.contains(Manifest.permission.CAMERA))
        // The refusal is delivered by calling the activity's result callback directly with that
        // same request code.
        main.onRequestPermissionsResult(250, arrayOf(Manifest.permission.CAMERA), intArrayOf(android.content.pm.PackageManager.PERMISSION_DENIED))
        idle()
        val scanner = main.page<ToTableScanFragment>().requireView().findViewById<DecoratedBarcodeView>(R.id.scanner)
        // The refusal is shown in the scanner's status view as camera_not_enabled.
        assertEquals(app.getString(R.string.camera_not_enabled), scanner.statusView.text.toString())
    }
}
