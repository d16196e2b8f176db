/*
 * Start-and-stop contract that TimerExecutor implements for repeating timed work.
 */
package com.zallevio.eatsters.common.util

interface TimerExecutorInterface {
    fun start()

    fun stop()
}
