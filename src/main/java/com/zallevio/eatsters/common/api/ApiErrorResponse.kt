/*
 * Wraps one ApiError under errors, beside a textual status, for Gson parsing.
 */
package com.zallevio.eatsters.common.api

data class ApiErrorResponse(val status: String, val errors: ApiError)
