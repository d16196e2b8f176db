/*
 * Wraps a FragNav controller with push, pop, modal present and dismiss, picks transaction options
 * and animations, and tells fragments when they become active or inactive. A subclass must assign
 * mFragNavController before any other call, as ModallNavigation.configure does. A back press goes
 * first to the top fragment and then to closeTop, which dismisses modal fragments and pops the
 * rest. Saved state lives under keys prefixed with tag. prepareForUse copies those values into the
 * controller's shared keys before it restores, and onSaveInstanceState moves the controller's
 * output back under the prefix, so several helpers can save into one bundle.
 */
package com.zallevio.eatsters.common.fragments.navigation_helper

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.fragments.base.Navigation
import com.zallevio.eatsters.common.fragments.base.ObservableFragment
import com.ncapdevi.fragnav.FragNavController
import com.ncapdevi.fragnav.FragNavSwitchController
import com.ncapdevi.fragnav.FragNavTransactionOptions
import java.lang.ref.WeakReference
import java.util.Stack

abstract class NavigationHelper<T : ObservableFragment> : FragNavController.RootFragmentListener, FragNavController.TransactionListener, FragNavSwitchController, Navigation<ObservableFragment> {

    lateinit var mFragNavController: FragNavController
    private var tabsSwitchListener: WeakReference<FragNavSwitchController>? = null
    /**
     * This is the prefix for this helper's saved-state keys; if it is null, the keys start with
     * the text null.
     */
    var tag: String? = this.javaClass.name

    // MARK: accessors

    fun getTopFragment(): T? {
        val currentFrag = this.mFragNavController.currentFrag
        return currentFrag as? T
    }

    private fun getBeforeTopFragment(): T? {
        // This is the index of the fragment just below the top: with three fragments, 3 - 2 = 1.
        // With fewer than two fragments the index is out of range, and the result is null.
        return this.getFragmentWithDepth(this.currentStackDepth() - 2)
    }

    fun tabsSwitchListener(tabsSwitchListener: WeakReference<FragNavSwitchController>) {
        this.tabsSwitchListener = tabsSwitchListener
    }

    fun currentTab(): Int {
        return this.mFragNavController.currentStackIndex
    }

    // MARK: navigation controller

    override fun getRootFragment(index: Int): Fragment {
        return Fragment()
    }

    override val numberOfRootFragments: Int
        get() = 0

    override fun cancel() {

    }

    override fun onTabTransaction(fragment: Fragment?, index: Int) {

    }

    override fun onFragmentTransaction(fragment: Fragment?, transactionType: FragNavController.TransactionType) {

    }

    override fun switchTab(i: Int, transactionOptions: FragNavTransactionOptions?) {
        // The controller always switches with defaultTabsOptions; the caller's options only reach
        // the listener, which is told after the switch and skipped once its weak reference is
        // cleared.
        this.mFragNavController.switchTab(i, this.defaultTabsOptions())
        val tabsSwitchListener = this.tabsSwitchListener
        if (tabsSwitchListener != null) {
            val listener = tabsSwitchListener.get()
            if (listener != null) {
                listener.switchTab(i, transactionOptions)
            }
        }
    }

    fun onSaveInstanceState(outState: Bundle) {
        // Order matters: the controller first writes its shared keys, and prepareForSave then
        // copies them under this tag and removes them.
        this.mFragNavController.onSaveInstanceState(outState)
        this.prepareForSave(outState)
    }

    // MARK: navigation options

    private fun defaultTabsOptions(): FragNavTransactionOptions {
        return FragNavTransactionOptions.Builder().allowStateLoss(true).build()
    }

    private fun defaultNavigationOptions(transition: Int): FragNavTransactionOptions {

        val builder: FragNavTransactionOptions.Builder = FragNavTransactionOptions.Builder().allowStateLoss(true)
                .transition(transition)

        if (showCustomAnimation()) {
            // The arguments are enter, exit, pop enter and pop exit: a pushed fragment slides in
            // from the right while the old one leaves to the left, and a pop reverses this.
            builder.customAnimations(R.anim.slide_in_fom_right, R.anim.slide_out_to_left, R.anim.slide_in_from_left, R.anim.slide_out_to_right)
        }

        return builder.build()

    }

    private fun modalOptions(transition: Int): FragNavTransactionOptions {


        val builder: FragNavTransactionOptions.Builder = FragNavTransactionOptions.Builder().allowStateLoss(true)
                .transition(transition)

        if (showCustomAnimation()) {
            // A modal slides up from the bottom while the fragment under it fades out; on pop, the
            // lower fragment fades back in and the modal slides down.
            builder.customAnimations(R.anim.slide_in_from_bottom, R.anim.alpha_out_animation, R.anim.alpha_in_animation, R.anim.slide_out_to_bottom)
        }

        return builder.build()
    }

    private fun modalOpenOptions(): FragNavTransactionOptions {
        return modalOptions(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
    }

    private fun modalCloseOptions(): FragNavTransactionOptions {
        return modalOptions(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
    }

    private fun pushOptions(): FragNavTransactionOptions {
        return defaultNavigationOptions(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
    }

    private fun popOptions(): FragNavTransactionOptions {
        return defaultNavigationOptions(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
    }

    // MARK: navigator

    fun didSelectTab(tab: Int) {
        // Reselecting the current tab goes back one level through onBackPressed, unless the tab is
        // already at its root; another tab is switched to after the lifecycle calls.
        if (tab == this.mFragNavController.currentStackIndex) {
            if (!this.mFragNavController.isRootFragment) {
                this.onBackPressed()
            }

        } else {
            this.willSwitchTab(tab)
            this.switchTab(tab, defaultTabsOptions())
        }
    }

    open fun onBackPressed(): Boolean {

        val topFragment = this.getTopFragment()

        // Have the top fragment consume the onBackPress if it wishes
        if (topFragment != null && topFragment.onBackPressed()) {
            return true
        }

        // If not, pop the controller
        return if (!this.mFragNavController.isRootFragment) {
            // The fragment below the top is told it will become active before the top is removed.
            this.willBecomeActive()
            this.closeTop()
        } else
            false

    }

    override fun closeTop(): Boolean {
        val topFragment = this.getTopFragment()
        return if (topFragment != null) {
            // Modal fragments close with the animated dismiss and the others with a normal pop;
            // with no top fragment, nothing happens and false is returned.
            if (topFragment.isModalMode()) {
                this.dismis()
            } else {
                this.pop()
            }
        } else {
            false
        }
    }

    fun push(fr: ObservableFragment, transactionOptions: FragNavTransactionOptions) {
        fr.setModalMode(false)
        fr.setNavigation(this)
        // The current top is notified before the push, while it is still the top.
        this.getTopFragment()?.willBecomeInActive()
        this.mFragNavController.pushFragment(fr, transactionOptions)
    }

    override fun replaceWith(fragment: ObservableFragment) {
        fragment.setNavigation(this)
        this.mFragNavController.replaceFragment(fragment)
    }

    override fun push(fragment: ObservableFragment) {
        push(fragment, pushOptions())
    }

    fun popToRoot() {
        // Pops the current stack back down to its root fragment.
        this.mFragNavController.clearStack()
    }

    override fun pop(): Boolean {
        return this.pop(popOptions())
    }

    private fun pop(transactionOptions: FragNavTransactionOptions): Boolean {
        return this.mFragNavController.popFragment(transactionOptions)
    }

    // MARK: navigation life cycle

    fun willBecomeActive() {
        this.getBeforeTopFragment()?.willBecomeActive()
    }


    private fun getTopFragment(tab: Int): T? {
        val tags: Stack<Fragment>? = this.mFragNavController.getStack(tab)
        // The last element of the tab's stack is its top; the result is null if the tab has no
        // stack or the stack is empty.
        val topFragment = tags?.lastOrNull()

        return topFragment as? T?

    }

    private fun getFragmentWithDepth(depth: Int): T? {

        val tags: Stack<Fragment>? = this.mFragNavController.getCurrentStack()
        val topFragment = tags?.getOrNull(depth)

        return topFragment as? T?

    }


    override fun currentStackDepth(): Int {
        val tags: Stack<Fragment>? = this.mFragNavController.getCurrentStack()
        // Returns zero when the controller has no current stack.
        return tags?.size ?: 0
    }

    // MARK: change status

    private fun willSwitchTab(tab: Int) {

        this.getTopFragment()?.willBecomeInActive()
        // Both calls run before the switch, while getTopFragment still returns the current tab's
        // top.
        this.getTopFragment(tab)?.willBecomeActive()

    }

    override fun presentModaly(fr: ObservableFragment) {
        this.presentModaly(fr, true)
    }

    fun presentModaly(fr: ObservableFragment, animated: Boolean) {

        fr.setNavigation(this)
        fr.setModalMode(true)
        this.getTopFragment()?.willBecomeInActive()
        if (animated) {
            this.mFragNavController.pushFragment(fr, modalOpenOptions())
        } else {
            // Without options the controller's default options apply, so no modal animation is
            // used.
            this.mFragNavController.pushFragment(fr)
        }
    }

    override fun dismis(): Boolean {
        return this.dismis(true)
    }

    open fun dismis(animated: Boolean): Boolean {
        // The top is notified before the pop; the method is open so that ModallNavigation can
        // refuse to pop its root.
        this.getTopFragment()?.willBecomeInActive()
        return if (animated) {
            this.mFragNavController.popFragment(modalCloseOptions())
        } else {
            this.mFragNavController.popFragment()
        }
    }

    open fun restoreNavigation() {
        this.restoreNavigation(0)
    }

    fun restoreNavigation(tab: Int) {
        val tags: Stack<Fragment>? = this.mFragNavController.getStack(tab)
        // Only ObservableFragment entries get this helper as their navigation; a missing stack
        // leaves nothing to do.
        tags?.forEach {
            if (it is ObservableFragment) {
                it.setNavigation(this)
            }
        }
    }

    // MARK: accesory functions

    private fun prepareForSave(bundle: Bundle) {
        // Each value read from a shared key is stored under the tag-prefixed key; a missing key
        // gives 0 or null, and that value is stored as well.
        bundle.putInt(this.tagCountKey(), bundle.getInt(EXTRA_TAG_COUNT))
        bundle.putInt(this.tabIndexKey(), bundle.getInt(EXTRA_SELECTED_TAB_INDEX))
        bundle.putIntegerArrayList(this.stackHistoryKey(), bundle.getIntegerArrayList(EXTRA_STACK_HISTORY))
        bundle.putString(this.currentFragKey(), bundle.getString(EXTRA_CURRENT_FRAGMENT))
        bundle.putString(this.fragStackKey(), bundle.getString(EXTRA_FRAGMENT_STACK))
        this.clearCommonKeys(bundle)

    }

    fun clearCommonKeys(bundle: Bundle?) {

        if (bundle == null) {
            return
        }

        // Removes the controller's shared keys so that another helper using the same bundle
        // neither reads them nor finds them left over.
        bundle.remove(EXTRA_TAG_COUNT)
        bundle.remove(EXTRA_SELECTED_TAB_INDEX)
        bundle.remove(EXTRA_STACK_HISTORY)
        bundle.remove(EXTRA_CURRENT_FRAGMENT)
        bundle.remove(EXTRA_FRAGMENT_STACK)

    }

    fun prepareForUse(bundle: Bundle?): Bundle? {


        if (bundle == null) {
            return null
        }

        // Reverse of prepareForSave; if nothing was saved under this tag, the shared keys get 0 or
        // null.
        bundle.putInt(EXTRA_TAG_COUNT, bundle.getInt(this.tagCountKey()))
        bundle.putInt(EXTRA_SELECTED_TAB_INDEX, bundle.getInt(this.tabIndexKey()))
        bundle.putIntegerArrayList(EXTRA_STACK_HISTORY, bundle.getIntegerArrayList(this.stackHistoryKey()))
        bundle.putString(EXTRA_CURRENT_FRAGMENT, bundle.getString(this.currentFragKey()))
        bundle.putString(EXTRA_FRAGMENT_STACK, bundle.getString(this.fragStackKey()))

        return bundle

    }

    /**
     * For example, the tag com.example.Nav gives com.example.Nav followed by
     * com.ncapdevi.fragnav.FragNavController:EXTRA_TAG_COUNT.
     */
    private fun tagCountKey(): String =
            this.tag.plus(EXTRA_TAG_COUNT)

    private fun fragStackKey(): String =
            this.tag.plus(EXTRA_FRAGMENT_STACK)

    private fun currentFragKey(): String =
            this.tag.plus(EXTRA_CURRENT_FRAGMENT)

    private fun tabIndexKey(): String =
            this.tag.plus(EXTRA_SELECTED_TAB_INDEX)

    private fun stackHistoryKey(): String =
            this.tag.plus(EXTRA_STACK_HISTORY)

    /**
     * This is a constant true, so every options builder here adds the custom animations.
     */
    private fun showCustomAnimation(): Boolean = true

    companion object {
        /**
         * These are the shared keys that prepareForUse and prepareForSave map to and from the
         * tag-prefixed ones.
         */
        private const val EXTRA_STACK_HISTORY = "EXTRA_STACK_HISTORY"
        private val EXTRA_TAG_COUNT = FragNavController::class.java.name + ":EXTRA_TAG_COUNT"
        private val EXTRA_SELECTED_TAB_INDEX = FragNavController::class.java.name + ":EXTRA_SELECTED_TAB_INDEX"
        private val EXTRA_CURRENT_FRAGMENT = FragNavController::class.java.name + ":EXTRA_CURRENT_FRAGMENT"
        private val EXTRA_FRAGMENT_STACK = FragNavController::class.java.name + ":EXTRA_FRAGMENT_STACK"

    }
}
