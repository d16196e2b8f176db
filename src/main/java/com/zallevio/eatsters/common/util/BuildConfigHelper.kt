/*
 * Exposes build settings that are read once, when the object is first accessed, by reading static
 * fields of the class named in BUILD_CONFIG through reflection. Each property goes through
 * getBuildConfigValue, and the typed getters substitute a default for a missing or mistyped value.
 */
package com.zallevio.eatsters.common.util

/**
 * Reads build configuration values via reflection
 */
object BuildConfigHelper {
    private const val BUILD_CONFIG = "com.zallevio.eatsters.util.BuildConfigHelper"

    /**
     * Values are fetched in declaration order during initialization; these plain casts have no
     * fallback, so a null or mistyped result throws at that point.
     */
    val URL = getBuildConfigValue("URL") as String
    val VERSION_CODE = getVersionCode()
    val VERSION_NAME = getVersionName()
    val DEBUG = getBuildConfigValue("DEBUG") as Boolean
    val stripeKey = getBuildConfigValue("STRIPE_KEY") as String
    val TEST_ENVIRONMENT = getBuildConfigValue("TEST_ENVIRONMENT") as Boolean
    val IS_INSTANT = getBuildConfigValue("IS_INSTANT") as Boolean
    val MAIN_ACTIVITY = getBuildConfigValue("MAIN_ACTIVITY") as String

    private fun getDebug(): Boolean {
        return getBuildConfigValue("DEBUG") as? Boolean ?: false
    }

    private fun getVersionCode(): Int {
        // Int.MIN_VALUE stands for a field that is absent or not an Int.
        return getBuildConfigValue("VERSION_CODE") as? Int ?: Int.MIN_VALUE
    }

    private fun getVersionName(): String {
        return getBuildConfigValue("VERSION_NAME") as? String ?: ""
    }

    /**
     * Returns null and prints the stack trace on any exception, such as a class or field that
     * cannot be found, so callers decide the fallback.
     */
    private fun getBuildConfigValue(fieldName: String): Any? {
        var value: Any? = null
        try {
            val clazz = Class.forName(BUILD_CONFIG)
            val field = clazz.getDeclaredField(fieldName)
            field.isAccessible = true
            value = field.get(null)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return value
    }
}
