/*
 * Declares a Retrofit Call whose results come wrapped as ApiResponse: a blocking execute, an
 * enqueue with one handler or with handlers per outcome, and a LiveData view.
 */
package com.zallevio.eatsters.common.api.utils

import androidx.lifecycle.LiveData
import com.zallevio.eatsters.common.api.response.base.ApiEmptyResponse
import com.zallevio.eatsters.common.api.response.base.ApiErrorResponse
import com.zallevio.eatsters.common.api.response.base.ApiResponse
import com.zallevio.eatsters.common.api.response.base.ApiSuccesResponse
import retrofit2.Call

interface ApiCall<T> : Call<T> {
    fun executeCall(): ApiResponse<T>
    fun enqueueCall(callBack: (ApiResponse<T>) -> Unit)
    /**
     * Only the success handler is required; the error and empty-body handlers default to null.
     */
    fun enqueueCall(
        successCallback: (ApiSuccesResponse<T>) -> Unit,
        errorCallback: ((ApiErrorResponse<T>) -> Unit)? = null,
        emptyBodyCallback: ((ApiEmptyResponse<T>) -> Unit)? = null
    )

    fun enqueueCallFromUI(
        successCallback: (ApiSuccesResponse<T>) -> Unit,
        errorCallback: ((ApiErrorResponse<T>) -> Unit)? = null,
        emptyBodyCallback: ((ApiEmptyResponse<T>) -> Unit)? = null
    )

    fun liveData(): LiveData<ApiResponse<T>>
}
