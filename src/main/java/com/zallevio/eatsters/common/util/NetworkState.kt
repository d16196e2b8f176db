/*
 * Process-wide connectivity tracker. Creating the singleton through shared() registers a receiver
 * for CONNECTIVITY_ACTION on the application context. Each broadcast posts the offline flag to
 * networkStateLD, calls every registered listener and posts a NetworkChangedEvent on the default
 * EventBus. isOnline re-reads the active NetworkInfo on every access, while isWifi reads only the
 * cached info, which the last isOnline call or broadcast refreshed.
 */
package com.zallevio.eatsters.common.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.zallevio.eatsters.common.MyApplication
import com.zallevio.eatsters.common.events.NetworkChangedEvent
import org.greenrobot.eventbus.EventBus

class NetworkState private constructor() : INetworkState {
    companion object {
        /**
         * The lazy delegate defaults to synchronized mode, so only one instance, and one receiver
         * registration, is created.
         */
        private val instance: NetworkState by lazy { NetworkState() }

        fun shared(): NetworkState = instance
    }
    private var info: NetworkInfo? = null

    /**
     * Holds true while offline, not while online; configure() assigns it from the init block, so
     * it is set before shared() returns.
     */
    lateinit var networkStateLD: MutableLiveData<Boolean>
    override val isOffline: Boolean
        get() = !isOnline
    override val isOnline: Boolean
        get() {
            configureNetworkInfo()
            // With no active network, info is null and both checks yield false.
            if (info?.isAvailable == true && info?.isConnectedOrConnecting == true) {
                return true
            }

            return false
        }

    override val isWifi: Boolean
        get() {
            // Uses the info cached by the last isOnline read and does not refresh it.
            if (info?.type == ConnectivityManager.TYPE_WIFI) {
                return true
            } else {
                return false
            }
        }

    /**
     * Property initializers and init blocks run in declaration order, so this list exists before
     * configure() registers the receiver. Adding the same listener twice makes it notified twice,
     * and each removeListener call drops one occurrence.
     */
    private val listeners = arrayListOf<NetworkChangeListener>()

    init {
        configure()
    }

    override fun addListener(listener: NetworkChangeListener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: NetworkChangeListener) {
        listeners.remove(listener)
    }

    private fun configure() {
        configureNetworkInfo()
        // onActive pushes the current offline flag whenever an observer becomes active, so a new
        // observer gets a value without waiting for a broadcast.
        networkStateLD = object : MutableLiveData<Boolean>() {
            override fun onActive() {
                super.onActive()
                value = isOffline
            }
        }

        val broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Reading isOffline here also refreshes info, which networkStateDesc then logs.
                networkStateLD.postValue(isOffline)
                notifyListeners()
                Log.d("NetworkState", "state changed:${networkStateDesc()}")
            }
        }

        // Registered once on the application context and kept for the singleton's lifetime.
        context().registerReceiver(broadcastReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    private fun configureNetworkInfo() {
        val cm = context().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        info = cm.activeNetworkInfo
    }

    /**
     * Listeners are called synchronously in registration order, and the EventBus event is posted
     * after all of them.
     */
    private fun notifyListeners() {
        listeners.forEach {
            it.newtorkStateChanged()
        }

        EventBus.getDefault().post(NetworkChangedEvent())
    }

    private fun context() : Context {
        return MyApplication.appContext
    }

    private fun networkStateDesc() : String {
        return if (info == null) {
            "network info is null"
        } else {
            "type: ${info!!.type}, available: ${info!!.isAvailable}"
        }
    }
}
