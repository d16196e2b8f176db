/*
 * Two MainTabsActivity extensions for rating the app. showRateAppDialog offers three choices: two
 * tell the review manager to stop asking, one asks it to remind later, and rate-now also calls
 * goToMarket. goToMarket opens this package's store listing through the store app's market URI and
 * falls back to the web store page when no activity handles that URI.
 */
package com.zallevio.eatsters.activities.tabs

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.TextView
import com.zallevio.eatsters.DependencyProvider
import com.zallevio.eatsters.R

fun MainTabsActivity.goToMarket() {
    val uri: Uri = Uri.parse("market://details?id=" + this.getPackageName())
    val goToMarket = Intent(Intent.ACTION_VIEW, uri)
    // Open the store in a separate task that is not kept in history
    if (Build.VERSION.SDK_INT >= 21) {
        goToMarket.addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        )
    } else {
        goToMarket.addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        )
    }
    try {
        startActivity(goToMarket)
    } catch (e: ActivityNotFoundException) {
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=" + this.getPackageName())
            )
        )
    }
}

fun MainTabsActivity.showRateAppDialog() {
    val reviewManager = DependencyProvider.appReviewManager()

    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_rate_app)
    // Outside touches do not close the dialog; each choice below updates the review manager and
    // then dismisses it.
    dialog.setCanceledOnTouchOutside(false)
    val tvRateNow = dialog.findViewById<TextView>(R.id.tvRateNow)
    val tvRateLater = dialog.findViewById<TextView>(R.id.tvRateLater)
    val tvNotRate = dialog.findViewById<TextView>(R.id.tvNotRate)

    tvRateNow.setOnClickListener {
        reviewManager.dontShowRateUsDialog()
        goToMarket()
        dialog.dismiss()
    }
    tvRateLater.setOnClickListener {
        reviewManager.remindMeLater()
        dialog.dismiss()
    }
    tvNotRate.setOnClickListener {
        reviewManager.dontShowRateUsDialog()
        dialog.dismiss()
    }

    dialog.show()
}
