package com.zallevio.eatsters.common.api.response.base

/**
 * Successful response that carries a body.
 */
class ApiSuccesResponse<R>(body: R, headers: Map<String, List<String>>, code: Int) : ApiResponse<R>(body, headers, "", code) {
    /**
     * create builds this only with a non-null body, so data is typed R.
     */
    val data: R = body
}
