package com.zallevio.eatsters.common.api.response.base

import com.zallevio.eatsters.common.api.ErrorHelper
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.IOException
import retrofit2.Response

/**
 * Common class used by API responses.
 * @param R the type of the response object
 */
open class ApiResponse<R>(val body : R? = null, val headers: Map<String, List<String>> = HashMap(), var errorMsg : String = "", val code: Int = 0) {
    /**
     * Stays -1 unless the server error body supplies a status; code holds the HTTP status.
     */
    var errorCode: Int = -1

    val isSuccessful: Boolean
        get() = this is ApiSuccesResponse<*>

    fun relevantErrorMsg(): String {
        // The placeholder message is hidden, so callers get an empty string instead.
        if (errorMsg == UNKNOWN_ERROR){
            return ""
        }

        return errorMsg
    }

    companion object {
        private const val UNKNOWN_ERROR = "unknown error"

        /**
         * Creates an error ApiResponse from a throwable.
         */
        fun <R> create(error: Throwable): ApiResponse<R> {
            val apiExeption = ErrorHelper.getApiExeption(error)
            return ApiErrorResponse(apiExeption.message ?: UNKNOWN_ERROR, apiExeption.errorCode)
        }

        /**
         * Creates an ApiResponse from a Retrofit2.Response<T> class: an ApiSuccesResponse containing the data,
         * an ApiEmptyResponse for HTTP 204 or a missing body, or an ApiErrorResponse when the call failed.
         */
        fun <R> create(response: Response<R>): ApiResponse<R> {
            if (response.isSuccessful) {
                val body: R? = response.body()

                // A 204 counts as empty even when Retrofit returned a body object.
                return if (body == null || response.code() == 204) {
                    ApiEmptyResponse(response.headers(), response.code())
                } else {
                    ApiSuccesResponse(body, response.headers().toMultimap(), response.code())
                }
            } else {
                var errorMsg = UNKNOWN_ERROR
                var errorCode = -1
                try {
                    val errorBody = response.errorBody()

                    errorBody?.let {
                        // string() consumes the error body, so it can be read only once.
                        val jsonObject = Gson().fromJson(
                            it.string(),
                            com.zallevio.eatsters.common.api.ApiErrorResponse::class.java
                        )

                        // An empty body parses to null, and a body without errors leaves it null.
                        errorMsg = jsonObject?.errors?.message ?: response.message() ?: UNKNOWN_ERROR
                        errorCode = jsonObject?.errors?.status ?: -1
                    }
                } catch (ex: IOException) {
                    // On an unreadable or malformed error body, use the HTTP status message;
                    // errorCode stays -1.
                    errorMsg = response.message() ?: UNKNOWN_ERROR
                } catch (opex : JsonSyntaxException){
                    errorMsg = response.message() ?: UNKNOWN_ERROR
                }

                val errorResponse = ApiErrorResponse<R>(errorMsg, response.code())
                errorResponse.errorCode = errorCode

                return errorResponse
            }
        }
    }
}
