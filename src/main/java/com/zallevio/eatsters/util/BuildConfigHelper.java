package com.zallevio.eatsters.util;

/**
 * The app's build settings, read by reflection from common.util.BuildConfigHelper.
 */
public class BuildConfigHelper {

    /**
     * Base URL of the API; all ApiService paths are relative ("v3/..."), so it ends with '/'.
     * A setting pointing at this machine, overridden with -Deatsters.api.url=...
     */
    public static final String URL = endingWithSlash(System.getProperty("eatsters.api.url", "http://127.0.0.1:8080/"));
    public static final boolean DEBUG = true;
    /** Stripe publishable key placeholder (no real key in the sources). */
    public static final String STRIPE_KEY = "pk_test_placeholder";
    public static final boolean TEST_ENVIRONMENT = true;
    public static final boolean IS_INSTANT = false;
    public static final String MAIN_ACTIVITY = "com.zallevio.eatsters.activities.tabs.MainTabsActivity";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";

    /** Retrofit resolves the relative "v3/..." paths against the base only when it ends with '/'. */
    private static String endingWithSlash(String url) {
        return url.endsWith("/") ? url : url + "/";
    }
}
