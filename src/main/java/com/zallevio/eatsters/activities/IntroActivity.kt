/*
 * Onboarding screen built on AppIntro that shows five slides and asks for fine location access
 * when Done is pressed. If the permission is already held, or the device predates runtime
 * permissions, Done goes straight to completeIntro. Otherwise the system dialog is shown, and the
 * result callback completes the intro whether access was granted or denied, logging which through
 * EA. completeIntro opens WelcomeActivity, clears the first-start flag and finishes this activity,
 * so going back does not return to the intro.
 */
package com.zallevio.eatsters.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.zallevio.eatsters.R
import com.zallevio.eatsters.activities.login.WelcomeActivity
import com.zallevio.eatsters.common.analitics.EA
import com.zallevio.eatsters.common.util.Preferences
import com.zallevio.eatsters.fragments.intro.IntroDoneFragment
import com.zallevio.eatsters.fragments.intro.IntroRewardsFragment
import com.zallevio.eatsters.fragments.intro.IntroSaveFoodFragment
import com.zallevio.eatsters.fragments.intro.IntroSaveTimeFragment
import com.zallevio.eatsters.fragments.intro.IntroScanQrFragment
import com.github.appintro.AppIntro

class IntroActivity : AppIntro() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Slides appear in the order they are added here.
        addSlide(IntroSaveTimeFragment())
        addSlide(IntroScanQrFragment())
        addSlide(IntroSaveFoodFragment())
        addSlide(IntroRewardsFragment())
        addSlide(IntroDoneFragment())

        // Override bar/indicator colors.
        setBarColor(ContextCompat.getColor(this, R.color.white))
        setIndicatorColor(ContextCompat.getColor(this, R.color.colorAccent), ContextCompat.getColor(this, R.color.intro_unselected_indicator))
        setNextPageSwipeLock(false)
        setSwipeLock(false)
        showSeparator(false)


        setNextArrowColor(ContextCompat.getColor(this, R.color.intro_arrow_gray))
        setColorDoneText(ContextCompat.getColor(this, R.color.intro_arrow_gray))
        setColorSkipButton(ContextCompat.getColor(this, R.color.intro_arrow_gray))
        // With skip disabled the user has to reach Done, which is the only place the location
        // request happens.
        setSkipButtonEnabled(false)
    }

    override fun onDonePressed(currentFragment: Fragment?) {
        onMyDonePressed()
    }

    fun onMyDonePressed() {
        // Decide what to do when the user clicks on "Done"
        if (checkPermission()) {
            completeIntro()
        }
        else {
            requestPermission()
        }
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Android delivers empty arrays when the permission request is interrupted, and in that
        // case the intro stays open.
        if (permissions.isNotEmpty() && grantResults.isNotEmpty()) {
            when (requestCode) {
                LOCATION_PERMISSION_RESULT -> onLocationPermissionsChanged(permissions, grantResults)
                else -> {
                }
            }
        }
    }


    private fun checkPermission() : Boolean {
        // Below API 23 permissions are granted at install, so no runtime check is needed.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            true
        } else ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermission() {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_PERMISSION_RESULT)
    }

    private fun onLocationPermissionsChanged(permissions: Array<String>, grantResults: IntArray) {
        if (grantResults.isNotEmpty()) {
            // Only one permission is requested, so the first result decides which event is logged;
            // both branches finish the intro.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                EA.logEvent("allowLocations")
                completeIntro()
            } else {
                EA.logEvent("disableLocations")
                completeIntro()
            }
        }
    }

    private fun completeIntro() {
        val intent = Intent(this, WelcomeActivity::class.java)
        startActivity(intent)
        // The not-null assertion throws if getInstance returns null.
        val prefs = Preferences.getInstance(this)!!
        prefs.isFirstStart = false
        finish()
    }

    companion object {
        /**
         * Request code for the location prompt; results carrying any other code are ignored.
         */
        private const val LOCATION_PERMISSION_RESULT = 259
    }

}
