package com.zallevio.eatsters.common.model;

import com.zallevio.eatsters.common.api.Responses;
import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user, as the server returns it and as Preferences stores it (Gson). No id field:
 * Responses.ProfileResponse, which extends this class, declares its own.
 */
public class User {
    private String token;
    @SerializedName("nickname")
    private String nick;
    private String email;
    private String phone;
    @SerializedName("fb_id")
    private String fBid;
    @SerializedName("stripe_customer_id")
    private String stripeCustomerId;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getFBid() {
        return fBid;
    }

    public void setFBid(String fBid) {
        this.fBid = fBid;
    }

    public String getStripeCustomerId() {
        return stripeCustomerId;
    }

    public void setStripeCustomerId(String stripeCustomerId) {
        this.stripeCustomerId = stripeCustomerId;
    }

    /**
     * Copies the fetched profile into this stored user. The token is kept when the profile
     * carries none, so the user stays signed in.
     */
    public void updateUser(Responses.ProfileResponse profile) {
        if (profile.getToken() != null) token = profile.getToken();
        nick = profile.getNick();
        email = profile.getEmail();
        phone = profile.getPhone();
        fBid = profile.getFBid();
        stripeCustomerId = profile.getStripeCustomerId();
    }
}
