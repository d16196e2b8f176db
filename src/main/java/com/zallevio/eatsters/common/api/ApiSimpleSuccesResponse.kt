/*
 * Carries a textual status and one ApiData payload from a success reply.
 */
package com.zallevio.eatsters.common.api

data class ApiSimpleSuccesResponse(val status: String, val data: ApiData)
