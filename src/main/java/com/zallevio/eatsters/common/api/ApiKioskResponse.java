/*
 * Gson-mapped reply to a kiosk lookup: its id, remote_id, phone, enabled flag and restaurant list,
 * as returned by getKioskRestaurants.
 */
package com.zallevio.eatsters.common.api;

import com.zallevio.eatsters.common.model.Restaurant;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ApiKioskResponse {
    public int id;

    @SerializedName("remote_id")
    public String remoteId;

    public String phone;

    public boolean enabled;

    public List<Restaurant> restaurants;
}
