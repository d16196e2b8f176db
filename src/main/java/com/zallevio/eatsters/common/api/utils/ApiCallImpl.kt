/*
 * ApiResponse.create first converts each Retrofit outcome, a response or a failure, and then hands
 * it to an executor. The executor runs either the raw callback or dispatch, which picks the
 * callback by response type. The plain Call methods delegate to the wrapped call, so this class
 * can also stand wherever a Retrofit Call is expected. The wrapped call can run only once, which
 * liveData guards against and clone works around.
 */
package com.zallevio.eatsters.common.api.utils

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import com.zallevio.eatsters.common.api.response.base.ApiEmptyResponse
import com.zallevio.eatsters.common.api.response.base.ApiErrorResponse
import com.zallevio.eatsters.common.api.response.base.ApiResponse
import com.zallevio.eatsters.common.api.response.base.ApiSuccesResponse
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Request
import okio.Timeout
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The ApiCall made by ApiCallAdapterFactory: wraps Retrofit's call and turns every outcome into an
 * ApiResponse. enqueueCall delivers on the callback executor (off the main thread),
 * enqueueCallFromUI on the main thread.
 */
class ApiCallImpl<T>(private val callbackExecutor: Executor, private val call: Call<T>) : ApiCall<T> {

    override fun executeCall(): ApiResponse<T> {
        return try {
            // Blocks the calling thread; an exception from execute comes back as an ApiResponse
            // from create(t) instead of being thrown.
            ApiResponse.create(call.execute())
        } catch (t: Throwable) {
            ApiResponse.create(t)
        }
    }

    override fun enqueueCall(callBack: (ApiResponse<T>) -> Unit) {
        enqueueOn(callbackExecutor, callBack)
    }

    override fun enqueueCall(
        successCallback: (ApiSuccesResponse<T>) -> Unit,
        errorCallback: ((ApiErrorResponse<T>) -> Unit)?,
        emptyBodyCallback: ((ApiEmptyResponse<T>) -> Unit)?
    ) {
        // The error and empty-body callbacks are optional; when one is null, that outcome is
        // dropped without any call.
        enqueueOn(callbackExecutor) { dispatch(it, successCallback, errorCallback, emptyBodyCallback) }
    }

    override fun enqueueCallFromUI(
        successCallback: (ApiSuccesResponse<T>) -> Unit,
        errorCallback: ((ApiErrorResponse<T>) -> Unit)?,
        emptyBodyCallback: ((ApiEmptyResponse<T>) -> Unit)?
    ) {
        val handler = Handler(Looper.getMainLooper())
        // Each result is posted to the main looper, so every callback runs on the main thread
        // whatever thread Retrofit answered on.
        enqueueOn(Executor { handler.post(it) }) { dispatch(it, successCallback, errorCallback, emptyBodyCallback) }
    }

    /**
     * Enqueues the call when the LiveData gets its first active observer, once.
     */
    override fun liveData(): LiveData<ApiResponse<T>> {
        return object : LiveData<ApiResponse<T>>() {
            /**
             * Prevents a second enqueue when observers leave and return, since a Retrofit call
             * that has already run throws if it is enqueued again.
             */
            private val started = AtomicBoolean(false)

            override fun onActive() {
                super.onActive()
                if (started.compareAndSet(false, true)) {
                    // Uses postValue because the callback executor may run this off the main
                    // thread.
                    enqueueCall { postValue(it) }
                }
            }
        }
    }

    private fun dispatch(
        response: ApiResponse<T>,
        successCallback: (ApiSuccesResponse<T>) -> Unit,
        errorCallback: ((ApiErrorResponse<T>) -> Unit)?,
        emptyBodyCallback: ((ApiEmptyResponse<T>) -> Unit)?
    ) {
        when (response) {
            is ApiSuccesResponse -> successCallback(response)
            is ApiErrorResponse -> errorCallback?.invoke(response)
            is ApiEmptyResponse -> emptyBodyCallback?.invoke(response)
        }
    }

    private fun enqueueOn(executor: Executor, callBack: (ApiResponse<T>) -> Unit) {
        call.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                // The conversion happens on Retrofit's callback thread; only the user callback
                // runs on the executor.
                val apiResponse = ApiResponse.create(response)
                executor.execute { callBack(apiResponse) }
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                val apiResponse = ApiResponse.create<T>(t)
                executor.execute { callBack(apiResponse) }
            }
        })
    }

    override fun execute(): Response<T> = call.execute()

    override fun enqueue(callback: Callback<T>) = call.enqueue(callback)

    override fun isExecuted(): Boolean = call.isExecuted

    override fun cancel() = call.cancel()

    override fun isCanceled(): Boolean = call.isCanceled

    /**
     * The copy keeps the same executor and wraps a fresh call that can be run again.
     */
    override fun clone(): Call<T> = ApiCallImpl(callbackExecutor, call.clone())

    override fun request(): Request = call.request()

    override fun timeout(): Timeout = call.timeout()
}
