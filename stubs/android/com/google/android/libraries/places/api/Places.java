// Stand-in for the Places SDK's Places entry point (com.google.android.libraries.places, served only
// in versions unusable here): createClient needs initialize first, as with the real SDK; the key is
// not checked, since no Places server is reached.
package com.google.android.libraries.places.api;

import android.content.Context;
import com.google.android.libraries.places.api.net.PlacesClient;

public final class Places {
  private static boolean initialized;

  private Places() {}

  public static synchronized void initialize(Context context, String apiKey) {
    if (apiKey == null || apiKey.isEmpty()) {
      throw new IllegalArgumentException("API Key must not be null or empty.");
    }
    initialized = true;
  }

  public static synchronized PlacesClient createClient(Context context) {
    if (!initialized) {
      throw new IllegalStateException("Places must be initialized first.");
    }
    return new PlacesClient();
  }
}
