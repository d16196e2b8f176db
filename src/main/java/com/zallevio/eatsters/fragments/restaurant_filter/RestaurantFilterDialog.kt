/*
 * Hosts the restaurant filter screen in a modal dialog container. It starts with a
 * RestaurantFilterFragment and uses its class name as its navigation tag.
 */
package com.zallevio.eatsters.fragments.restaurant_filter

import com.zallevio.eatsters.common.fragments.base.ObservableFragment
import com.zallevio.eatsters.dialogs.ModalDialogContainer

class RestaurantFilterDialog : ModalDialogContainer() {

    companion object {
        /**
         * Returns the fully qualified class name, the same string that navigationTag returns.
         */
        fun tag() : String {
            return RestaurantFilterDialog::class.java.name
        }
    }
    override fun rootFragment(): ObservableFragment {
        // A new fragment is created on each call.
        return RestaurantFilterFragment()
    }

    override fun navigationTag(): String {
        return tag()
    }

    override fun skipCollapsed(): Boolean {
        return true
    }
}
