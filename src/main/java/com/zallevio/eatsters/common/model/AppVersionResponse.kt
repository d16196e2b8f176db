/*
 * Gson-mapped response carrying the Android version string from android_version.
 */
package com.zallevio.eatsters.common.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class AppVersionResponse(
    @SerializedName("android_version")
    val appVersion: String,
) : Serializable
