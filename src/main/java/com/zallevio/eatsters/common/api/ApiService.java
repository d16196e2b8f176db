/*
 * Retrofit description of the server's v3 endpoints for accounts, search, restaurants,
 * subscriptions, payments, meals, orders, kiosks and order invites. Each method returns either an
 * RxJava Observable or the project's ApiCall type. Several URLs are declared twice, once in each
 * form, for example subscribe and subscribeToRestaurant, or getOrder and getOrderDetails.
 * Form-encoded methods send @Field values in the request body, while GET methods send @Query
 * values in the URL. Endpoints that return pages wrap their lists in ApiPagedResponse.
 */
package com.zallevio.eatsters.common.api;

import com.zallevio.eatsters.common.api.response.ApiSuggestionsResponse;
import com.zallevio.eatsters.common.api.utils.ApiCall;
import com.zallevio.eatsters.common.model.Meal;
import com.zallevio.eatsters.common.model.OrderReviewRequest;
import com.zallevio.eatsters.common.model.Restaurant;
import com.zallevio.eatsters.common.model.SearchResult;
import com.zallevio.eatsters.common.model.User;
import com.zallevio.eatsters.common.model.Voucher;
import com.zallevio.eatsters.common.model.order_history.OrderHistory;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiService {

    /**
     * Interface constants are implicitly public static final; callers can pass this as the perPage
     * argument of the paged endpoints.
     */
    int NUMBER_OF_ITEMS_PER_PAGE = 100;

    @FormUrlEncoded
    @POST("v3/user/check_email")
    Observable<ApiSimpleSuccesResponse> checkEmail(
            @Field("email") String email
    );

    /**
     * Email and password go as form fields, and the reply is mapped straight to User.
     */
    @FormUrlEncoded
    @POST("v3/user/authenticate")
    Observable<User> login(
            @Field("email") String email,
            @Field("password") String password
    );

    @FormUrlEncoded
    @POST("v3/user/register")
    Observable<User> register(
            @Field("phone") String phone,
            @Field("nickname") String nickname,
            @Field("email") String email,
            @Field("password") String password,
            @Field("device_token") String token
    );

    /**
     * Sign-in through Facebook: the fb_id and device token are sent with email and nickname, and
     * the reply is a User.
     */
    @FormUrlEncoded
    @POST("v3/user/fb-auth")
    Observable<User> registerFB(
            @Field("email") String email,
            @Field("fb_id") String fb_id,
            @Field("nickname") String nickname,
            @Field("device_token") String token
    );

    @FormUrlEncoded
    @POST("v3/feedback")
    Observable<ApiSimpleSuccesResponse> sendFeedback(
            @Field("message") String feedback
    );

    /**
     * Sends the device token together with a device uuid so the server can tie the two together.
     */
    @FormUrlEncoded
    @POST("v3/user/update-device-token")
    Observable<ApiSimpleSuccesResponse> updateToken(
            @Field("device_token") String token,
            @Field("device_uuid") String uuid
    );

    @FormUrlEncoded
    @POST("v3/user/update-phone")
    Observable<User> updatePhone(
            @Field("phone") String phone
    );

    @FormUrlEncoded
    @POST("v3/user/update-nickname")
    Observable<User> updateNickname(
            @Field("nickname") String nickname
    );

    @FormUrlEncoded
    @POST("v3/user/reset-password")
    Observable<ApiSimpleSuccesResponse> passwordForgotten(
            @Field("email") String email
    );

    @GET("v3/search/suggestions")
    Observable<List<SearchResult>> searchSuggestions();

    @GET("v3/search?per_page=50")
    Observable<ApiSuggestionsResponse> search(
            @Query("search_query") String searchQuery,
            @Query("lat") Double lat,
            @Query("lng") Double lng
    );

    // region restaurants
    @GET("v3/restaurants")
    Observable<ApiPagedResponse<List<Restaurant>>> getRestaurants(
            @Query("lat") Double lat,
            @Query("lng") Double lng,
            @Query("address") String address,
            @Query("radius") Integer maxDistance,
            @Query("page") int page,
            @Query("per_page") int perPage,
            @Query("with_valid_meals") boolean withValidMeals
    );

    /**
     * encoded = true stops Retrofit from percent-encoding the path value; for an int id the text
     * is plain digits either way.
     */
    @GET("v3/restaurants/{restaurant_id}")
    Observable<Restaurant> getRestaurantById(
            @Path(value = "restaurant_id", encoded = true) int restaurantId
    );
    // endregion

    // region subscriptions
    @FormUrlEncoded
    @POST("v3/orders/{order_id}/create-payment-intent")
    ApiCall<Responses.PaymentIntentResponse> createPaymentIntent(
            @Field("amount") int amount,
            @Field("currency") String currency,
            @Path("order_id") int orderId,
            @Field("stripe_customer_id") String stripeCustomerId,
            @Field("receipt_email") String receiptEmail,
            @Field("restaurant_name") String restaurantName,
            @Field("order_items") String orderItems,
            @Field("payment_method_id") String paymentMethodId
    );

    /**
     * Same URL as subscribeToRestaurant below, returned as an Observable instead of an ApiCall.
     */
    @POST("v3/restaurants/{restaurant_id}/subscribe")
    Observable<ApiSimpleSuccesResponse> subscribe(@Path(value = "restaurant_id", encoded = true) int restaurantId);

    /**
     * Same URL as unsubscribeFromRestaurant below, returned as an Observable.
     */
    @POST("v3/restaurants/{restaurant_id}/unsubscribe")
    Observable<ApiSimpleSuccesResponse> unsubscribe(@Path(value = "restaurant_id", encoded = true) int restaurantId);

    @POST("v3/restaurants/{restaurant_id}/subscribe")
    ApiCall<ApiSimpleSuccesResponse> subscribeToRestaurant(@Path(value = "restaurant_id", encoded = true) int restaurantId);

    @POST("v3/restaurants/{restaurant_id}/unsubscribe")
    ApiCall<ApiSimpleSuccesResponse> unsubscribeFromRestaurant(@Path(value = "restaurant_id", encoded = true) int restaurantId);

    /**
     * The reply is a ProfileResponse, which is a User plus its subscription list.
     */
    @GET("v3/user/profile")
    Observable<Responses.ProfileResponse> getProfile();

    /**
     * The coupon number is a path segment, percent-encoded by default, and the restaurant id goes
     * as a query parameter.
     */
    @GET("v3/coupons/{coupon_number}")
    ApiCall<Voucher> getCouponDetails(@Path("coupon_number") String couponNumber, @Query("restaurant_id") int restaurantId);
    // endregion


    // region meals
    @GET("v3/meals")
    Observable<ApiPagedResponse<List<Meal>>> getRestaurantMeals(
            @Query("restaurant_ids[]") List<Integer> restaurantId,
            @Query("categories[]") List<String> categories,
            @Query("page") int page,
            @Query("per_page") int perPage
    );

    @GET("v3/meals")
    ApiCall<ApiPagedResponse<List<Meal>>> fetchRestaurantMeals(
            @Query("restaurant_ids[]") List<Integer> restaurantId,
            @Query("categories[]") List<String> categories,
            @Query("page") int page,
            @Query("per_page") int perPage
    );

    /**
     * Fetches a page of meals by their ids; the ids[] key is repeated once for each id.
     */
    @GET("v3/meals")
    Observable<ApiPagedResponse<List<Meal>>> getMeals(
            @Query("ids[]") List<Integer> ids,
            @Query("page") int page,
            @Query("per_page") int perPage
    );

    @GET("v3/meals/{meal_id}")
    Observable<Meal> getMeal(@Path("meal_id") int mealId);
    // endregion

    // region orders
    @POST("v3/orders")
    ApiCall<Responses.OrderResponse> getOrderId(@Body Requests.OrderParent params);

    /**
     * Observable form of the order history page; userOrders below hits the same URL.
     */
    @GET("v3/orders")
    Observable<ApiPagedResponse<List<OrderHistory>>> getMyOrders(
            @Query("page") int page,
            @Query("per_page") int perPage
    );

    @GET("v3/orders")
    ApiCall<ApiPagedResponse<List<OrderHistory>>> userOrders(
            @Query("page") int page,
            @Query("per_page") int perPage
    );

    /**
     * Single order as an Observable; getOrderDetails below is the ApiCall form of the same URL.
     */
    @GET("v3/orders/{order_id}")
    Observable<OrderHistory> getOrder(@Path("order_id") int orderId);

    @GET("v3/orders/{order_id}")
    ApiCall<OrderHistory> getOrderDetails(@Path("order_id") int orderId);

    /**
     * The review object becomes the JSON body through the configured converter.
     */
    @POST("v3/orders/{order_id}/score")
    ApiCall<OrderHistory> sendOrderReview(
            @Path(value = "order_id", encoded = true) int orderId,
            @Body OrderReviewRequest info
    );

    /**
     * A POST with no body; the order id in the path is all the server receives.
     */
    @POST("v3/orders/{order_id}/drive_in")
    ApiCall<OrderHistory> driveIn(
            @Path(value = "order_id", encoded = true) int orderId
    );

    /**
     * Cancels the order named in the path and returns a simple success reply.
     */
    @POST("v3/orders/{order_id}/cancel")
    Observable<ApiSimpleSuccesResponse> paymentCancelled(@Path(value = "order_id", encoded = true) int orderId);

    /**
     * The kiosk id is a string path segment and is percent-encoded by default.
     */
    @GET("v3/kiosks/{kioskId}")
    ApiCall<ApiKioskResponse> getKioskRestaurants(@Path(value = "kioskId") String kioskId);

    /**
     * The kiosk order id goes as a query parameter, not as part of the path.
     */
    @GET("v3/kiosks/order")
    ApiCall<ApiKioskOrderResponse> getKioskOrderDetails(@Query("kiosk_order_id") int kiosk_order_id);

    /**
     * Claims the loyalty reward at the restaurant in the path.
     */
    @POST("v3/restaurants/{restaurant_id}/loyalty_claim")
    Observable<ApiSimpleSuccesResponse> sendClaimReward(@Path(value = "restaurant_id", encoded = true) int restaurantId);

    // endregion

    // region Additional Orders

    @GET("v3/orders/{invite_code}/invite")
    ApiCall<OrderHistory> getInviteData(
            @Path(value = "invite_code") String inviteCode
    );

    /**
     * Declining an invite is a GET on the invite code, like fetching it.
     */
    @GET("v3/orders/{invite_code}/decline_invite")
    ApiCall<OrderHistory> declineInvite(
            @Path(value = "invite_code") String inviteCode
    );

    // endregion
}
