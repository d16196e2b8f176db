/*
 * Wrapper over a SharedPreferences file. shared() lazily opens the default file named
 * PREFERENCES_KEY, while the public String constructor opens a separate file named PREFERENCES_KEY
 * with the key appended, e.g. key "Cart" opens "eatsterPreferencesCart". Each writer opens its own
 * editor. Most persist with apply, which updates memory at once and writes to disk asynchronously;
 * commit writes synchronously. Readers return the stored value, or the supplied or built-in
 * default when the key is absent.
 */
package com.zallevio.eatsters.common.util

import android.content.Context
import android.content.SharedPreferences
import com.zallevio.eatsters.common.MyApplication

class PreferenceUtils(private val preferences: SharedPreferences) {
    companion object {
        const val PREFERENCES_KEY = "eatsterPreferences"
        private val instance: PreferenceUtils by lazy { PreferenceUtils(MyApplication.appContext) }

        fun shared(): PreferenceUtils = instance
    }

    private constructor(context: Context) : this(context.getSharedPreferences(PREFERENCES_KEY,
        Context.MODE_PRIVATE))

    constructor(key: String) : this (MyApplication.appContext.getSharedPreferences(PREFERENCES_KEY + key,
        Context.MODE_PRIVATE))

    /**
     * Per SharedPreferences.Editor, putting a null string is equivalent to removing the key.
     */
    fun savePreferences(key: String, value: String?) {
        val edit = preferences.edit()
        edit.putString(key, value)
        edit.apply()
    }

    fun savePreferences(key: String, value: Float) {
        val edit = preferences.edit()
        edit.putFloat(key, value)
        edit.apply()
    }

    fun savePreferences(key: String, value: Int) {
        val edit = preferences.edit()
        edit.putInt(key, value)
        edit.apply()
    }

    fun saveLong(key: String, value: Long) {
        val edit = preferences.edit()
        edit.putLong(key, value)
        edit.apply()
    }
    fun savePreferences(key: String, value: Boolean) {
        val edit = preferences.edit()
        edit.putBoolean(key, value)
        edit.apply()
    }

    /**
     * Blocks the calling thread until the write reaches disk, and the Boolean result of commit is
     * discarded.
     */
    fun commit(key: String, value: Boolean) {
        val edit = preferences.edit()
        edit.putBoolean(key, value)
        edit.commit()
    }

    fun remove(key: String) {
        val edit = preferences.edit()
        edit.remove(key)
        edit.apply()
    }

    /**
     * A key stored with a different type makes SharedPreferences throw ClassCastException instead
     * of returning the default.
     */
    fun getString(key: String, defaultValue: String): String {
        return preferences.getString(key, defaultValue) ?: ""
    }

    fun getFloat(key: String, defaultValue: Float): Float {
        return preferences.getFloat(key, defaultValue)
    }

    fun getInt(key: String, defaultValue: Int): Int {
        return preferences.getInt(key, defaultValue)
    }

    fun getLong(key: String, defaultValue: Long): Long {
        return preferences.getLong(key, defaultValue)
    }

    /**
     * These single-argument readers default to an empty string, 0 and false, so an absent key
     * cannot be told apart from one that holds those values.
     */
    fun getString(key: String) = preferences.getString(key, "") ?: ""

    fun getInt(key: String) = preferences.getInt(key, 0)

    fun getBoolean(key: String) = preferences.getBoolean(key, false)

    fun getBoolean(key: String, defValue: Boolean) = preferences.getBoolean(key, defValue)

}
