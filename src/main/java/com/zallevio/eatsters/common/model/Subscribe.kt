package com.zallevio.eatsters.common.model

import com.google.gson.annotations.SerializedName

/**
 * A restaurant in the profile's subscriptions list; isSubscribed flips when the user toggles it.
 */
data class Subscribe(
    val id: Int,
    val name: String,
    @SerializedName("is_subscribed")
    var isSubscribed: Boolean
)
