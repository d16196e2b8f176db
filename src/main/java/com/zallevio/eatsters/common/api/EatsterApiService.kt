/*
 * Declares the Retrofit endpoints for restaurants, their count, categories and the app version
 * check, each returned as an ApiCall of the parsed body. Location, address, radius, pickup types
 * and categories are optional filters: Retrofit leaves out any query parameter whose value is
 * null, and sends a List once per element under the same bracketed key.
 */
package com.zallevio.eatsters.common.api

import com.zallevio.eatsters.common.api.utils.ApiCall
import com.zallevio.eatsters.common.model.AppVersionResponse
import com.zallevio.eatsters.common.model.CategoriesReponse
import com.zallevio.eatsters.common.model.CountResponse
import com.zallevio.eatsters.common.model.Restaurant
import retrofit2.http.GET
import retrofit2.http.Query

interface EatsterApiService: ApiService {

    @GET("v3/user/versions")
    fun getLastValidAppVersion(): ApiCall<AppVersionResponse>

    /**
     * Returns one page of restaurants; per_page defaults to 20, and is_user_location and
     * with_sales are sent as false unless the caller passes them.
     */
    @GET("v3/restaurants")
    fun getFilteredRestaurants(@Query("lng") lon: Double?, @Query("lat") lat: Double?, @Query("address") address: String?,
                               @Query("radius") radius: Int?, @Query("pick_up_type[]") pickupTypes: List<String>?, @Query("categories[]") categories: List<String>?,
                               @Query("per_page") perPage: Int = 20,
                               @Query("is_user_location") isUserLocation: Boolean = false,
                               @Query("with_sales") withSales: Boolean = false
    ): ApiCall<ApiPagedResponse<List<Restaurant>>>

    /**
     * The path already fixes restaurant_fields_only and a page size of 100; latitude is the first
     * parameter here, the reverse of the other methods, so positional callers must match this
     * order.
     */
    @GET("v3/restaurants?restaurant_fields_only=true&per_page=100")
    fun getAllRestaurants(@Query("lat") latitude: Double?, @Query("lng") longitude: Double?, @Query("pick_up_type[]")
    pickupTypes: List<String>?,
                          @Query("radius") radius: Int?): ApiCall<ApiPagedResponse<List<Restaurant>>>

    @GET("v3/restaurants/count_by")
    fun getRestaurantsCount(@Query("lng") lon: Double?, @Query("lat") lat: Double?, @Query("address") address: String?,
                            @Query("radius") radius: Int?, @Query("pick_up_type[]") pickupTypes: List<String>?, @Query("categories[]") categories: List<String>?,
                            @Query("with_sales") withSales: Boolean = false
    ): ApiCall<CountResponse>

    @GET("v3/categories")
    fun getCategories(@Query("lng") lon: Double?, @Query("lat") lat: Double?, @Query("address") address: String?,
                      @Query("radius") radius: Int?, @Query("pick_up_type[]") pickupTypes: List<String>?,
                      @Query("with_sales") withSales: Boolean = false
    ): ApiCall<CategoriesReponse>
}
