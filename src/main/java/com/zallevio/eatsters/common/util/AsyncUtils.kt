/*
 * Fire-and-forget helpers that launch a lambda in GlobalScope, on the default dispatcher or on the
 * main thread, returning no handle.
 */
package com.zallevio.eatsters.common.util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

fun runAsync(operation: () -> Unit) {
    GlobalScope.launch {
        operation()
    }
}

fun runOnMainThread(operation: () -> Unit) {
    GlobalScope.launch(Dispatchers.Main) {
        operation()
    }
}
