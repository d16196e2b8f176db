/*
 * Sets up the modal container with a SearchFragment as its first screen and the class name as its
 * navigation tag.
 */
package com.zallevio.eatsters.fragments.search

import com.zallevio.eatsters.common.fragments.base.ObservableFragment
import com.zallevio.eatsters.dialogs.ModalDialogContainer

/**
 * Bottom sheet that hosts the search screen in its own navigation.
 */
class SearchModalFragment : ModalDialogContainer() {

    companion object {
        /**
         * The fully qualified class name, which navigationTag also returns, so both use the same
         * string.
         */
        fun tag(): String {
            return SearchModalFragment::class.java.name
        }
    }

    override fun rootFragment(): ObservableFragment {
        return SearchFragment()
    }

    override fun navigationTag(): String {
        return tag()
    }

    override fun skipCollapsed(): Boolean {
        return true
    }
}
