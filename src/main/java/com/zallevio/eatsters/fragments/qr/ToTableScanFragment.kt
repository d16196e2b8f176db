/*
 * Scans QR codes with a camera barcode view and turns recognised links into navigation inside the
 * parent ToTableFragment. View setup installs a QR-only continuous decoder that starts paused. The
 * parent's scannerState then drives resume and pause, and a one-second polling runnable keeps that
 * state matched to the parent's visibility. Each decoded result pauses scanning, and only an
 * unrecognised code resumes it. The camera permission result reaches this fragment through the
 * shared TabsViewModel rather than through a callback on the fragment.
 */
package com.zallevio.eatsters.fragments.qr

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels

import com.zallevio.eatsters.R
import com.zallevio.eatsters.common.analitics.EA
import com.zallevio.eatsters.common.fragments.base.ObservableFragment
import com.zallevio.eatsters.common.fragments.restaurant_details.RestaurantDetailsFragment
import com.zallevio.eatsters.common.fragments.restaurants.showCameraEnableDialog
import com.zallevio.eatsters.common.helpers.CodeParser
import com.zallevio.eatsters.common.helpers.LinkHelper
import com.zallevio.eatsters.fragments.TabsViewModel
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory

class ToTableScanFragment : ObservableFragment() {
    private val tabsViewModel by activityViewModels<TabsViewModel>()
    /**
     * Created in onViewCreated, which runs before onResume and onPause, so both can use it.
     */
    lateinit var myHandler: Handler

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_to_table_scan, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        myHandler = Handler(Looper.getMainLooper())

        requireView().findViewById<DecoratedBarcodeView>(R.id.scanner).setStatusText("")

        // Without permission, configureScanner is deferred until onCameraPermissionsChanged
        // reports a grant.
        if (checkPermission()) {
            configureScanner()
        } else {
            requestPermission()
        }

        (parentFragment as? ToTableFragment)?.viewModel?.scannerState?.observe(viewLifecycleOwner){
            // True resumes the scanner after checking the permission again, since it may have been
            // revoked; false pauses it.
            if(it){
                if (checkPermission()) {
                    requireView().findViewById<DecoratedBarcodeView>(R.id.scanner).resume()
                } else {
                    requestPermission()
                }
            } else {
                requireView().findViewById<DecoratedBarcodeView>(R.id.scanner).pause()
            }
        }

        // The pair carries the permission names first and the grant results second.
        tabsViewModel.cameraPermissionChanged.observe(viewLifecycleOwner){
            onCameraPermissionsChanged(it.first, it.second)
        }
    }

    private fun configureScanner(){
        requireView().findViewById<DecoratedBarcodeView>(R.id.scanner)
            .setStatusText("")
        // Restricting decoding to QR means handleScanResult sees no other barcode types.
        val formats = listOf(BarcodeFormat.QR_CODE)
        requireView().findViewById<DecoratedBarcodeView>(R.id.scanner)
            .barcodeView
            .decoderFactory = DefaultDecoderFactory(formats)
        requireView().findViewById<DecoratedBarcodeView>(R.id.scanner)
            .decodeContinuous(::handleScanResult)
        // The scanner starts paused; decoding begins only when onResume or a true scannerState
        // resumes it.
        requireView().findViewById<DecoratedBarcodeView>(R.id.scanner).pause()
    }

    /**
     * Pausing first stops the continuous decoder from delivering the same code again while it is
     * handled.
     */
    private fun handleScanResult(barcodeResult: BarcodeResult?) {
        Log.d("BarcodeResult", barcodeResult?.text ?: "")
        barcodeResult?.let {
            requireView().findViewById<DecoratedBarcodeView>(R.id.scanner).pause()
            var success = false
            if (barcodeResult.barcodeFormat == BarcodeFormat.QR_CODE) {
                if (Regex("eatster.app/download\\?").find(barcodeResult.text) != null) {
                    Regex("eatster.app/download\\?id=").find(barcodeResult.text)?.let {
                        val downloadCode = barcodeResult.text.removeRange(0, it.range.endInclusive + 1)
                        parseCode(downloadCode)
                    } ?: run {
                        val uri = Uri.parse(barcodeResult.text)
                        val helper = LinkHelper(requireContext())
                        helper.handleLinkAction(uri, ::showRestaurantDetails)
                    }
                    // Success reflects only the link shape. When parseCode then fails, it shows
                    // its own toast, and the scanner stays paused.
                    success = true
                } else if (Regex("eatster.app/track").find(barcodeResult.text) != null) {
                    val uri = Uri.parse(barcodeResult.text)
                    val helper = LinkHelper(requireContext())
                    helper.handleTrackLink(uri)
                    success = true
                }
            }

            if (!success) {
                Toast.makeText(context, R.string.code_parse_fail, Toast.LENGTH_SHORT).show()
                // Continue scanning
                requireView().findViewById<DecoratedBarcodeView>(R.id.scanner).resume()
            }
        }
    }

    /**
     * The code must yield both a restaurant id and a place number; if either is null, a toast is
     * shown and nothing opens.
     */
    fun parseCode(code: String) {
        val (restaurantId, placeNumber) = CodeParser.parseRestaurantAndPlaceCode(code)
        if (restaurantId != null && placeNumber != null) {
            showRestaurantDetails(restaurantId, placeNumber)
        } else {
            Toast.makeText(context, R.string.code_parse_fail, Toast.LENGTH_SHORT).show()
        }
    }

    fun showRestaurantDetails(
        restaurantId: Int,
        placeNumber: Int? = null,
        pickupOption: String? = null,
        pickupTime: Long? = null,
        couponCode: String? = null,
        mealId: Int? = null,
        categoryId: Int? = null
    ) {
        EA.logEvent("scanQrCodeAction")
        val fragment = RestaurantDetailsFragment()
        fragment.restaurantId = restaurantId
        fragment.flowName = "QRCodeFlow"
        // Without a place number, the details fragment keeps its own default.
        if (placeNumber != null) {
            fragment.placeNumber = placeNumber
        }
        fragment.pickupOption = pickupOption
        fragment.pickupTime = pickupTime
        fragment.couponCode = couponCode
        // A missing meal id becomes 0 rather than null.
        fragment.mealToSelect = mealId ?: 0
        fragment.categoryId = categoryId

        (parentFragment as? ToTableFragment)?.push(fragment)
    }

    override fun onResume() {
        super.onResume()
        // Starts the visibility polling loop, which onPause cancels.
        myHandler.post(checkVisibility)

        requireView().findViewById<DecoratedBarcodeView>(R.id.scanner).resume()
    }

    override fun onPause() {
        super.onPause()
        myHandler.removeCallbacks(checkVisibility)

        requireView().findViewById<DecoratedBarcodeView>(R.id.scanner).pause()
    }

    /**
     * Posts only when the value differs, so observers react only to real visibility changes. A
     * parent that becomes hidden therefore pauses the scanner through the scannerState observer.
     */
    private val checkVisibility = object : Runnable {
        override fun run() {
            (parentFragment as? ToTableFragment)?.let { parent ->
                if(parent.viewModel.scannerState.value != parent.isVisible)
                    parent.viewModel.scannerState.postValue(parent.isVisible)
            }

            // Rescheduling makes this an endless one-second loop until removeCallbacks stops it.
            myHandler.postDelayed(this, 1000)
        }
    }

    private fun checkPermission(): Boolean {
        // Before API 23, permissions are granted at install, so no runtime check is needed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermission() {
        // The result is delivered to the activity, not to this fragment.
        ActivityCompat.requestPermissions(requireActivity(), arrayOf(Manifest.permission.CAMERA), 250)
    }

    private fun onCameraPermissionsChanged(permissions: Array<out String>, grantResults: IntArray) {
        // Empty arrays mean the request got no answer, so nothing changes.
        if (permissions.isNotEmpty() && grantResults.isNotEmpty()) {
            // Only the camera is requested, so the first result is the only one checked.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                configureScanner()
                requireView().findViewById<DecoratedBarcodeView>(R.id.scanner).resume()
            } else {
                requireView().findViewById<DecoratedBarcodeView>(R.id.scanner)
                    .setStatusText(string(R.string.camera_not_enabled))
                showCameraEnableDialog()
            }
        }
    }
}
