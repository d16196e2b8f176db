/*
 * Holds one mutable message string, the data payload of a simple success response.
 */
package com.zallevio.eatsters.common.api

data class ApiData(var message: String)
