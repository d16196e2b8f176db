package com.zallevio.eatsters.common.util

import android.util.Log
import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * An extended LiveData class that ensures that observers will only receive observations when the data is modified.
 *
 * @param <T> The type of data held by this instance.
 */
class SingleLiveEvent<T> : MutableLiveData<T>() {
    /**
     * True from a setValue until one observer consumes it, so each value is delivered at most
     * once.
     */
    private val mPending = AtomicBoolean(false)

    /**
     * Adds the specified observer to the observers list within the lifespan of the specified owner.
     * The events are dispatched on the main thread.
     *
     * @param owner For the data.
     * @param observer The observer that will receive the events.
     */
    @MainThread
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        // The first observer to run clears the flag, so the others never see that value.
        if (hasActiveObservers()) {
            Log.w(TAG, "Multiple observers registered but only one will be notified of changes.")
        }

        // Observe the internal MutableLiveData
        super.observe(owner, Observer { t ->
            if (mPending.compareAndSet(true, false)) {
                // An observer that re-attaches after a lifecycle restart gets the retained value
                // redelivered, but the flag is already false, so it is skipped.
                observer.onChanged(t)
            }
        })
    }

    @MainThread
    override fun setValue(t: T?) {
        // Set before super.setValue, because dispatch to active observers happens inside that
        // call.
        mPending.set(true)
        super.setValue(t)
    }

    /**
     * Used for cases where T is Void, to make calls cleaner.
     * To ensure that the call happens on the main thread all of the interfaces use setValue method.
     */
    @MainThread
    fun call() {
        // Null still counts as an event, because setValue marks it pending.
        value = null
    }

    companion object {

        private const val TAG = "SingleLiveEvent"
    }
}
