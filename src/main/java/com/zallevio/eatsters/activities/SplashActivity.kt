package com.zallevio.eatsters.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zallevio.eatsters.activities.login.WelcomeActivity
import com.zallevio.eatsters.activities.tabs.MainTabsActivity
import com.zallevio.eatsters.common.util.Preferences

/**
 * Launcher: opens the intro on the first start, the welcome screen for a signed-out user who has
 * not skipped it, and the tabs otherwise. It shows nothing itself and finishes at once.
 */
class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(nextIntent())
        finish()
    }

    private fun nextIntent(): Intent {
        val prefs = Preferences.getInstance(this)
        return when {
            prefs.isFirstStart -> Intent(this, IntroActivity::class.java)
            prefs.user == null && prefs.isInWelcome -> Intent(this, WelcomeActivity::class.java)
            else -> mainIntent()
        }
    }

    /**
     * Passes on the deep link and the extras MainTabsActivity handles: a restaurant to open, an
     * order notification and a special offer.
     */
    private fun mainIntent(): Intent {
        val main = Intent(this, MainTabsActivity::class.java)
        main.data = intent.data
        if (intent.hasExtra(RESTAURANT_ID)) {
            main.putExtra(RESTAURANT_ID, intent.getIntExtra(RESTAURANT_ID, -1))
        }
        for (key in listOf("order", "restaurant_id", "meal_id")) {
            intent.getStringExtra(key)?.let { main.putExtra(key, it) }
        }
        return main
    }

    companion object {
        private const val RESTAURANT_ID = "RESTAURANT_ID"
    }
}
