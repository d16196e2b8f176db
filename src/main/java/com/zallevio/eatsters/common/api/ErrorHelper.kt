/*
 * Turns any failure into an ApiException with an errorCode: -2 for I/O failures, 404 when an HTTP
 * error body reports 404, and -1 otherwise. handleError signals only by throwing, while
 * getApiExeption catches that throw and returns the exception as a value.
 */
package com.zallevio.eatsters.common.api

import com.google.gson.Gson
import java.io.IOException
import retrofit2.HttpException

object ErrorHelper {
    @Throws(Exception::class)
    fun handleError(throwable: Throwable) {

        var apiException = ApiException(throwable)
        apiException.errorCode = -1

        if (throwable is HttpException) {

            // With no error body this block is skipped and the generic -1 exception is thrown at
            // the end.
            throwable.response()?.errorBody()?.let {
                try {
                    val errorResponse: ApiErrorResponse = Gson().fromJson(it.string(), ApiErrorResponse::class.java)
                    val status: Int = errorResponse.errors.status
                    val message: String = errorResponse.errors.message

                    apiException = ApiException(message, throwable)
                    if (status == 404) {
                        apiException.errorCode = status
                    }

                    throw apiException
                } catch (e: Exception) {
                    throw apiException
                }
            }

        } else if (throwable is IOException) {
            apiException.errorCode = -2
            throw apiException
        }

        throw apiException
    }

    fun getApiExeption(throwable: Throwable) : ApiException {
        try {
            handleError(throwable)
        } catch (apiException: ApiException) {
            return apiException
        }
        val apiException = ApiException(throwable)
        apiException.errorCode = -1
        return apiException
    }
}
