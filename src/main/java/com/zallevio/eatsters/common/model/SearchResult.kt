/*
 * Holds one search hit as mapped by Gson, with snake_case JSON keys bound through SerializedName.
 * searchType() turns the raw type string into a SearchType.
 */
package com.zallevio.eatsters.common.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class SearchResult(
        var id: String,
        var name: String,
        @SerializedName("search_type")
        var searchType: String,
        var longitude: Double?,
        var latitude: Double?,
        var address: String?,
        @SerializedName("restaurant_id")
        var restaurantId: Int?,
        var distance: Double?) : Serializable {
    /**
     * Matching is exact and case-sensitive. Any other string, such as "Meal", falls back to PLACE.
     */
    fun searchType(): SearchType =
        when (searchType) {
            "restaurant" -> {
                SearchType.RESTAURANT
            }
            "meal" -> {
                SearchType.MEAL
            }
            "train" -> {
                SearchType.TRAIN
            }
            else -> {
                SearchType.PLACE
            }
        }
}
