/*
 * Typed getters and setters over the app's default SharedPreferences, covering onboarding flags,
 * account details, reminder time, a discount and saved card payment methods. Each instance is a
 * thin wrapper. Every instance reads and writes the same shared store, so a value set through one
 * is visible through another. Payment methods are stored as one JSON array under a single key:
 * adding or removing one reads the whole list, changes it, then writes it back. Most writes use
 * apply(). removePaymentMethod and setUser use commit(), which writes synchronously.
 */
package com.zallevio.eatsters.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zallevio.eatsters.common.model.User;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.stripe.android.model.PaymentMethod;

import java.util.ArrayList;
import java.util.List;

public class Preferences {
    private static final String FIRST_START = "started";
    private static final String PAYMENT_METHODS = "PaymentMethods";
    private static final String LAST_SAVED_PAYMENT_METHOD_KEY = "LAST_SAVED_PAYMENT_METHOD_KEY";
    /**
     * prefs is the default SharedPreferences for the given context. sGson is reused for User
     * serialization.
     */
    private SharedPreferences prefs;
    private Context context;
    private Gson sGson;

    private Preferences(Context context) {
        this.context = context;
        sGson = new Gson();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Builds a new wrapper on each call instead of caching one. This costs little, because every
     * wrapper reads the same default SharedPreferences.
     */
    public static Preferences getInstance(Context context) {
        return new Preferences(context);
    }

    /**
     * Returns true until setFirstStart(false) has been stored.
     */
    public boolean isFirstStart() {
        return prefs.getBoolean(FIRST_START, true);
    }

    public void setFirstStart(boolean value) {
        prefs.edit().putBoolean(FIRST_START, value).apply();
    }

    public boolean isPayingFirstTime() {
        return prefs.getBoolean("Paying", true);
    }

    public void setPayingFirstTime(boolean value) {
        prefs.edit().putBoolean("Paying", value).apply();
    }

    public boolean shouldShowRateDialog() {
        return prefs.getBoolean("showRateDialog", true);
    }

    public void setShouldShowRateDialog(boolean value) {
        prefs.edit().putBoolean("showRateDialog", value).apply();
    }

    public boolean isInWelcome() {
        return prefs.getBoolean("InWelcome", true);
    }

    public void setIsInWelcome(boolean isInWelcome) {
        prefs.edit().putBoolean("InWelcome", isInWelcome).apply();
    }

    @Deprecated
    public void setPaymentMethodId(String paymentMethodId) {
        prefs.edit().putString("PaymentMethodId", paymentMethodId).apply();
    }

    public void setDiscount(float discount) {
        prefs.edit().putFloat("discount", discount).apply();
    }

    /**
     * Returns 1 when no discount has been stored.
     */
    public float getDiscount() {
        return prefs.getFloat("discount", 1);
    }

    public void setLaunchesToRemindToRateApp(int launces) {
        prefs.edit().putInt("launchesToRemind", launces).apply();
    }

    public int getLaunchesToRemindToRateApp() {
        return prefs.getInt("launchesToRemind", Constants.LAUNCHES_TO_REMIND_TO_RATE_APP);
    }

    /**
     * Reads the stored list, appends the method if it qualifies, and writes the whole list back as
     * JSON. Nothing is written when the method is rejected.
     */
    public void addPaymentMethod(PaymentMethod paymentMethod) {
        List<PaymentMethod> paymentMethods = getPaymentMethods();
        // Only card methods with an id are stored, and only once
        boolean add = false;
        if (paymentMethod.id != null && paymentMethod.card != null) {
            add = true;
            // Skips a duplicate: if any stored method already has this id, the method is not added
            // a second time.
            for (PaymentMethod pm : paymentMethods) {
                if (paymentMethod.id.equals(pm.id)) {
                    add = false;
                    break;
                }
            }
        }
        if (add) {
            paymentMethods.add(paymentMethod);
            prefs.edit().putString(PAYMENT_METHODS, new Gson().toJson(paymentMethods)).apply();
        }
    }

    /**
     * Keeps every stored method whose id differs from paymentId. paymentId must not be null,
     * because equals is called on it.
     */
    public void removePaymentMethod(String paymentId) {
        List<PaymentMethod> paymentMethods = getPaymentMethods();
        List<PaymentMethod> newList = new ArrayList<>();
        for (PaymentMethod paymentMethod : paymentMethods) {
            if (!paymentId.equals(paymentMethod.id))
                newList.add(paymentMethod);
        }
        // Writes only when at least one entry was dropped, so an unknown id leaves the store
        // untouched.
        if (paymentMethods.size() != newList.size())
            prefs.edit().putString(PAYMENT_METHODS, new Gson().toJson(newList)).commit();
    }

    /**
     * On the Android SharedPreferences editor, storing null is the same as removing the key, so
     * getPaymentMethods then returns an empty list.
     */
    public void removeAllPaymentMethods() {
        prefs.edit().putString(PAYMENT_METHODS, null).apply();
    }

    /**
     * Never returns null: it returns an empty list when the key is absent or when the JSON cannot
     * be parsed.
     */
    public List<PaymentMethod> getPaymentMethods() {
        String data = prefs.getString(PAYMENT_METHODS, null);
        if (data == null)
            return new ArrayList<>();
        else
            try {
                // An anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // PaymentMethod objects instead of maps.
                return new Gson().fromJson(data, new TypeToken<ArrayList<PaymentMethod>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        // Reached only after a parse exception, which has already been printed.
        return new ArrayList<>();
    }

    /**
     * Serializes the whole User to JSON under one key, replacing any earlier value.
     */
    public void setUser(User user) {
        prefs.edit().putString("User", sGson.toJson(user)).commit();
    }

    /**
     * Returns null when no user has been stored.
     */
    public User getUser() {
        String user = prefs.getString("User", null);
        if (user != null)
            return sGson.fromJson(user, User.class);
        else
            return null;
    }

    public void setEmail(String email) {
        prefs.edit().putString("Email", email).apply();
    }

    /**
     * This string getter and the others below it return an empty string, not null, when nothing
     * has been stored.
     */
    public String getEmail() {
        return prefs.getString("Email", "");
    }

    public void setToken(String token) {
        prefs.edit().putString("Token", token).apply();
    }

    public String getToken() {
        return prefs.getString("Token", "");
    }

    public void setPassword(String password) {
        prefs.edit().putString("Password", password).apply();
    }

    public String getPassword() {
        return prefs.getString("Password", "");
    }

    public void setAddress(String address) {
        prefs.edit().putString("Address", address).apply();
    }

    public String getAddress() {
        return prefs.getString("Address", "");
    }

    public void setDeliveryAddress(String deliveryAddress) {
        prefs.edit().putString("DeliveryAddress", deliveryAddress).apply();
    }

    public String getDeliveryAddress() {
        return prefs.getString("DeliveryAddress", "");
    }

    public void setReminderHour(int hour) {
        prefs.edit().putInt("Hour", hour).apply();
    }

    /**
     * The reminder hour and minute each default to 0 when unset.
     */
    public int getReminderHour() {
        return prefs.getInt("Hour", 0);
    }

    public void setReminderMinute(int minute) {
        prefs.edit().putInt("Minute", minute).apply();
    }

    public int getReminderMinute() {
        return prefs.getInt("Minute", 0);
    }

    public void setActiveOrders(int orders) {
        prefs.edit().putInt("ActiveOrders", orders).apply();
    }

    public int getActiveOrders() {
        return prefs.getInt("ActiveOrders", 0);
    }

    /**
     * Defaults to 0 when no method has been saved.
     */
    public int getLastSavedPaymentMethod() {
        return prefs.getInt(LAST_SAVED_PAYMENT_METHOD_KEY, 0);
    }

    public void setLastSavedPaymentMethod(int method) {
        prefs.edit().putInt(LAST_SAVED_PAYMENT_METHOD_KEY, method).apply();
    }
}
