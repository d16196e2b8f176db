/*
 * Turns app-wide EventBus messages and a version check into SingleLiveEvent streams that a UI can
 * observe. Construction registers with the default bus and starts the check, and onCleared
 * unregisters, so the subscription spans the ViewModel's lifetime. Every stream is updated through
 * postValue.
 */
package com.zallevio.eatsters.common.fragments

import androidx.lifecycle.ViewModel

import com.zallevio.eatsters.common.DependencyProvider
import com.zallevio.eatsters.common.events.ActionKioskOrder
import com.zallevio.eatsters.common.events.SnackBarMsg
import com.zallevio.eatsters.common.managers.app_upgrade_manager.AppUpgradeManager
import com.zallevio.eatsters.common.util.BuildConfigHelper
import com.zallevio.eatsters.common.util.SingleLiveEvent

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainViewModel(val appUpgradeManager: AppUpgradeManager = DependencyProvider.appUpgradeManager()): ViewModel() {

    var snackBarMsgEvent = SingleLiveEvent<String>()
    var activeOrdersCount = SingleLiveEvent<Int>()
    var kioskOrderState = SingleLiveEvent<ActionKioskOrder>()
    // set when the installed version is below the last valid one
    var forceUpdateState = SingleLiveEvent<Boolean>()

    init {
        EventBus.getDefault().register(this)

        checkUpgrade()
    }

    private fun checkUpgrade() {
        // The version lookup runs in a GlobalScope coroutine, which onCleared does not cancel.
        GlobalScope.launch {

            val versionResp = appUpgradeManager.lastValidVersion()

            val currentVersion = BuildConfigHelper.VERSION_CODE
            // Only a strictly lower code flags an update: 41 against 42 posts true, while 42
            // against 42 posts nothing, and false is never posted.
            if (currentVersion < versionResp) {

                forceUpdateState.postValue(true)
            }
        }
    }

    fun updateActiveOrdersBadge(count: Int) {
        activeOrdersCount.postValue(count)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(snackBarMsg: SnackBarMsg) {

        snackBarMsgEvent.postValue(snackBarMsg.msg)
    }

    /**
     * With no threadMode, this runs on the thread that posted the event, and postValue keeps that
     * usable off the main thread.
     */
    @Subscribe()
    fun onMessageEvent(action: ActionKioskOrder) {

        kioskOrderState.postValue(action)
    }

    /**
     * Pairs with the register call in init, so the bus stops delivering to this ViewModel once it
     * is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        EventBus.getDefault().unregister(this)
    }
}
