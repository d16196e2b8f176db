/*
 * Back-press hook whose default leaves the event unconsumed.
 */
package com.zallevio.eatsters.dialogs

interface KeyBackClickListener {
    fun onKeyBackClicked() = false
}
