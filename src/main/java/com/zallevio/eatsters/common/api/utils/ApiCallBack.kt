/*
 * Single-method callback that receives an ApiResponse for a finished call.
 */
package com.zallevio.eatsters.common.api.utils

import com.zallevio.eatsters.common.api.response.base.ApiResponse

interface ApiCallBack<T> {
    fun onResponse(response: ApiResponse<T>)
}
