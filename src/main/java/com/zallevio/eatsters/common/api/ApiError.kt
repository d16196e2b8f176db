/*
 * Pairs a numeric status with a message, as read from an API error body.
 */
package com.zallevio.eatsters.common.api

data class ApiError(val status: Int, val message: String)
