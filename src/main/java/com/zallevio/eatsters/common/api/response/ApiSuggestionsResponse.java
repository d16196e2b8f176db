/*
 * Gson-mapped paged suggestion reply; results arrive under predictions or data, and snake_case
 * paging keys map onto the count fields.
 */
package com.zallevio.eatsters.common.api.response;

import com.zallevio.eatsters.common.model.SearchResult;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ApiSuggestionsResponse {
    public List<SearchResult> predictions;
    public List<SearchResult> data;
    @SerializedName("total_count")
    public int totalCount;
    @SerializedName("per_page")
    public int perPage;
    public int page;
}
