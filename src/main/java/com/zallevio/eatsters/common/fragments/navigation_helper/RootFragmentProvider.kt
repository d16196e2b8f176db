/*
 * Supplies the root fragment of a modal navigation and, through CancelListener, receives its
 * cancel.
 */
package com.zallevio.eatsters.common.fragments.navigation_helper

import com.zallevio.eatsters.common.fragments.base.CancelListener
import com.zallevio.eatsters.common.fragments.base.ObservableFragment

interface RootFragmentProvider : CancelListener {
    fun rootFragment(): ObservableFragment
}
