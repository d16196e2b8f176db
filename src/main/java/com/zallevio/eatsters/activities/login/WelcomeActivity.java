/*
 * Shows the welcome screen, which offers three choices: register, log in, or skip signing in. When
 * the launching intent carries "isShowingAgain" as true, the title and description change to say
 * an account is needed to order. Skipping logs an analytics event, clears the welcome flag in
 * Preferences and opens MainTabsActivity.
 */
package com.zallevio.eatsters.activities.login;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zallevio.eatsters.R;
import com.zallevio.eatsters.activities.tabs.MainTabsActivity;
import com.zallevio.eatsters.common.analitics.EA;
import com.zallevio.eatsters.common.util.Preferences;

public class WelcomeActivity extends AppCompatActivity {

  private Button bCreateAccount;
  private FrameLayout loginLater;
  /**
   * Read from the intent in onCreate before init runs, so init can pick the texts; it is false
   * when the extra is absent.
   */
  private boolean showingAgain = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_welcome);
    showingAgain = getIntent().getBooleanExtra("isShowingAgain", false);
    init();
  }

  private void init() {
    bCreateAccount = findViewById(R.id.bCreateAccount);
    Button bLogin = findViewById(R.id.bLogin);
    loginLater = findViewById(R.id.flLoginLater);
    TextView tvWelcomeTitle = findViewById(R.id.tvWelcomeTitle);
    TextView tvWelcomeDescription = findViewById(R.id.tvWelcomeDescription);
    if (showingAgain) {
      tvWelcomeTitle.setText(R.string.not_so_fast);
      tvWelcomeDescription.setText(R.string.need_account_for_order);
    }

    // Register and login are started on top without finishing this screen, so Back returns here.
    bCreateAccount.setOnClickListener(v -> startActivity(new Intent(this, RegisterActivity.class)));
    bLogin.setOnClickListener(v -> startActivity(new Intent(this, LoginActivity.class)));
    loginLater.setOnClickListener(v -> {
      EA.INSTANCE.logEvent("skipAuth", null);
      // The flag is cleared before MainTabsActivity starts.
      Preferences.getInstance(this).setIsInWelcome(false);
      // CLEAR_TOP finishes any activities stacked above an existing MainTabsActivity. With none
      // below (a first start, a logout), this screen finishes itself.
      startActivity(new Intent(this, MainTabsActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
      finish();
    });
  }
}
