/*
 * Gson reply shapes for login, profile, order creation and payment intent. OrderResponse and
 * PaymentIntentResponse map the JSON keys number, code, client_secret and id onto fields with
 * other names.
 */
package com.zallevio.eatsters.common.api;

import com.zallevio.eatsters.common.model.Subscribe;
import com.zallevio.eatsters.common.model.User;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Responses {

    public class LoginResponse {
        public User user;
    }

    /**
     * Returned by getProfile: the User fields plus an id and the user's subscriptions.
     */
    public class ProfileResponse extends User {
        public int id;
        public List<Subscribe> subscriptions;
    }

    public class OrderResponse {

        @SerializedName("id")
        public int id;

        @SerializedName("number")
        public String orderNumber;

        @SerializedName("code")
        public String orderCode;

    }

    /**
     * Returned by createPaymentIntent; the JSON "id" lands in intent and "client_secret" in
     * secret.
     */
    public class PaymentIntentResponse {
        @SerializedName("client_secret")
        public String secret;

        @SerializedName("id")
        public String intent;

        @SerializedName("status")
        public String status;
    }

}
