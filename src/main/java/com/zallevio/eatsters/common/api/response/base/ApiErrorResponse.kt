/*
 * Failed API result: message and code, with no body or headers.
 */
package com.zallevio.eatsters.common.api.response.base

class ApiErrorResponse<R>(msg: String, code: Int) : ApiResponse<R>(null, HashMap(), msg, code)
