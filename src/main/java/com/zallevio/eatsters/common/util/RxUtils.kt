package com.zallevio.eatsters.common.util

import android.util.Log
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins
import java.io.IOException
import java.net.SocketException

/**
 * Initializes RxJavaPlugins's error handler, which prevents crashes in case an exception is thrown after (eg: a [Thread.interrupt] call).
 */
object RxUtils {

    /**
     * Replaces any global error handler installed earlier, so call it once, at startup, before
     * streams can emit errors.
     */
    fun initRxErrorHandler() {
        RxJavaPlugins.setErrorHandler {
            if (it is UndeliverableException) {
                /**
                 * Handle the cause of undeliverable exceptions as this handler handles any error
                 */
                it.cause?.let { e ->
                    RxJavaPlugins.getErrorHandler()?.accept(e)
                    // An UndeliverableException with no cause goes through the checks below
                    // itself.
                    return@setErrorHandler
                }
            }
            /**
             * Ignore non fatal exceptions
             */

            if (it is IOException || it is SocketException) return@setErrorHandler
            // InterruptedException usually comes from disposing a task blocked on I/O or sleep.
            if (it is InterruptedException) return@setErrorHandler

            /**
             * Crash on fatal exceptions
             */
            if (it is NullPointerException || it is IllegalArgumentException) {
                Thread.currentThread().uncaughtExceptionHandler?.uncaughtException(Thread.currentThread(), it)
                return@setErrorHandler
            }
            if (it is IllegalStateException) {
                Thread.currentThread().uncaughtExceptionHandler?.uncaughtException(Thread.currentThread(), it)
                return@setErrorHandler
            }
            // Any other error is only logged, and the app keeps running.
            Log.w("Undeliverable exception", it)
        }
    }
}
