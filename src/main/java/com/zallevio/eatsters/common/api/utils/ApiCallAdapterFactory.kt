/*
 * Plugs ApiCall into Retrofit. When an interface method returns ApiCall, the factory reports its
 * first type argument as the body type and wraps each created Call in ApiCallImpl with the
 * executor given at construction; other return types are left to other factories.
 */
package com.zallevio.eatsters.common.api.utils

import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Retrofit
import java.lang.annotation.Annotation
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.concurrent.Executor

class ApiCallAdapterFactory(
    internal val callbackExecutor: Executor
) : CallAdapter.Factory() {

    override fun get(
        returnType: Type,
        annotations: Array<out kotlin.Annotation>,
        retrofit: Retrofit
    ): CallAdapter<*, *>? {

        // Returning null lets Retrofit try the next registered factory.
        if (getRawType(returnType) != ApiCall::class.java)
            return null
        // For ApiCall<List<X>> this yields List<X>; a raw, unparameterized ApiCall throws.
        val responseType = getCallResponseType(returnType)

        return object : CallAdapter<Any, Any> {
            override fun responseType(): Type {
                return responseType
            }

            override fun adapt(call: Call<Any>): Any {
                return ApiCallImpl<Any>(callbackExecutor, call)
            }
        }

    }

    companion object {

        fun create(executor: Executor): ApiCallAdapterFactory {
            return ApiCallAdapterFactory(executor)
        }

        internal fun getCallResponseType(returnType: Type): Type {
            if (returnType !is ParameterizedType) {
                throw IllegalArgumentException(
                    "Call return type must be parameterized as Call<Foo> or Call<? extends Foo>"
                )
            }
            return getParameterUpperBound(0, returnType)
        }
    }
}
