/*
 * Generic page of results with the page number, total_count, per_page and a payload T, which
 * ApiService fills with lists.
 */
package com.zallevio.eatsters.common.api;

import com.google.gson.annotations.SerializedName;

public class ApiPagedResponse<T> {

    public int page;

    @SerializedName("total_count")
    public int totalCount;

    @SerializedName("per_page")
    public int perPage;

    public T data;
}
