/*
 * Receives row taps via onItemSelect, and follow-button taps, with the button view, via
 * onItemClicked.
 */
package com.zallevio.eatsters.fragments.profile

import com.zallevio.eatsters.common.model.Subscribe
import com.zallevio.eatsters.common.view.SubscribeTextView

interface SubscribesAdapterDelegate {
    fun onItemSelect(item: Subscribe)
    fun onItemClicked(subscribeButton: SubscribeTextView, subscribe: Subscribe, )
}
