/*
 * Serializable meal category whose Gson keys name and id fill name and categoryId.
 */
package com.zallevio.eatsters.common.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class MealCategory(
    @SerializedName("name") var name: String,
    @SerializedName("id") var categoryId: Int
): Serializable
