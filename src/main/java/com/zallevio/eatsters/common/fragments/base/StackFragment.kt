/*
 * Defines the navigation, modal-mode, back-press and activation hooks that stack-managed fragments
 * implement.
 */
package com.zallevio.eatsters.common.fragments.base

interface StackFragment {
    fun navigation(): Navigation<ObservableFragment>?
    fun setNavigation(navigation: Navigation<ObservableFragment>)
    fun isModalMode(): Boolean
    fun setModalMode(isModalMode: Boolean)
    fun onBackPressed(): Boolean
    fun willBecomeActive()
    fun willBecomeInActive()
}
