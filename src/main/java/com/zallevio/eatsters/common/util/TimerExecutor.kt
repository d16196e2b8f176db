/*
 * Runs one task repeatedly on a single background thread at a fixed rate, with period (500 by
 * default) and initial delay in milliseconds; start and stop share the executor and stopped flag
 * under the object's lock.
 */
package com.zallevio.eatsters.common.util

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class TimerExecutor(runnable: Runnable) : TimerExecutorInterface {

    private var mExecutor: ScheduledExecutorService? = null

    private var period: Int = 500

    private var isStopped = true

    private var mRunnableTask: Runnable = runnable

    private var delay: Int = 0

    constructor(runnable: Runnable, period: Int, delay: Int) : this(runnable) {
        this.period = period
        this.delay = delay
    }

    constructor(runnable: () -> Unit, period: Int, delay: Int = 0) : this(Runnable { runnable() }, period, delay)


    @Synchronized
    override fun start() {
        if (mExecutor == null) {
            mExecutor = Executors.newSingleThreadScheduledExecutor()
        }
        // A second start while running schedules nothing, so the task never runs on two stacked
        // fixed-rate schedules.
        if (isStopped) {
            mExecutor!!.scheduleAtFixedRate(mRunnableTask,
                    delay.toLong(),
                    period.toLong(),
                    TimeUnit.MILLISECONDS)
        }
        isStopped = false
    }

    @Synchronized
    override fun stop() {
        if (mExecutor != null) {
            mExecutor!!.shutdownNow()
            // A shut-down executor rejects new tasks, so the next start builds a fresh one.
            mExecutor = null
        }
        isStopped = true
    }
}
