package com.zallevio.eatsters.common.api

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Runs the request on the io scheduler and delivers on the main thread. An error goes through
 * ErrorHelper.handleError, which throws an ApiException; RxJava then hands the observer a
 * CompositeException holding it, which is what SimpleObserver.onApiException expects.
 */
object RxHelper {

    @JvmStatic
    fun <T> observeT(observable: Observable<T>): Observable<T> {
        return observable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { ErrorHelper.handleError(it) }
    }

    @JvmStatic
    fun observeStringStatus(observable: Observable<ApiSimpleSuccesResponse>): Observable<ApiSimpleSuccesResponse> {
        return observeT(observable)
    }
}

fun <T> Observable<T>.observeT(): Observable<T> = RxHelper.observeT(this)

fun Observable<ApiSimpleSuccesResponse>.observeStringStatus(): Observable<ApiSimpleSuccesResponse> =
    RxHelper.observeStringStatus(this)
