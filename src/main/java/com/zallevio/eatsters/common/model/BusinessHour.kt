package com.zallevio.eatsters.common.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * day is 0 for Sunday, as asWorkTimeItem reads it. Times are epoch seconds, and both at zero or
 * below means closed.
 */
data class BusinessHour(
    var day: Int = -1,
    @SerializedName("opentime")
    var openTime: Long,
    @SerializedName("closetime")
    var closeTime: Long
) : Serializable
