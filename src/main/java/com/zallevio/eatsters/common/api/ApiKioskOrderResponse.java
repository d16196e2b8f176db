/*
 * Gson-mapped reply to a kiosk order lookup: an id, the kiosk id from key kiosk_id, and the orders
 * in it.
 */
package com.zallevio.eatsters.common.api;

import com.zallevio.eatsters.common.model.order_history.OrderHistory;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ApiKioskOrderResponse {

    public int id;

    @SerializedName("kiosk_id")
    public String kioskId;

    public List<OrderHistory> orders;
}
