package com.zallevio.eatsters.common.api.response.base

import okhttp3.Headers

/**
 * Successful response without a body (HTTP 204 or a missing body).
 */
class ApiEmptyResponse<R>(headers: Headers, code: Int) : ApiResponse<R>(null, headers.toMultimap(), "", code) {
}
