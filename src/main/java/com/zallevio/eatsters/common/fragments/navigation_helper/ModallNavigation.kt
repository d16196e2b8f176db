/*
 * Runs a one-stack FragNav controller for a modal flow whose root fragment comes from a weakly
 * held RootFragmentProvider. configure must be called first: it builds the controller, restores it
 * from saved state stored under tag-prefixed keys, and reattaches the restored fragments. The
 * controller then asks getRootFragment for the root. Dismissing stops at that root, and cancel is
 * passed on to the provider.
 */
package com.zallevio.eatsters.common.fragments.navigation_helper

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.zallevio.eatsters.common.fragments.base.ObservableFragment
import com.ncapdevi.fragnav.FragNavController
import com.ncapdevi.fragnav.FragNavTransactionOptions
import java.lang.ref.WeakReference

open class ModallNavigation(rootFragmentProvider: RootFragmentProvider) : NavigationHelper<ObservableFragment>() {

    /**
     * Held weakly so the provider can be collected; once it is gone, root() returns an empty
     * fragment and cancel does nothing.
     */
    private var rootFragmentProvider: WeakReference<RootFragmentProvider>? = WeakReference<RootFragmentProvider>(rootFragmentProvider)

    fun configure(savedInstanceState: Bundle?, manager: FragmentManager, container: Int): ModallNavigation {
        // The class name becomes the saved-state prefix, so two instances of one class configured
        // this way use the same keys.
        val tag = this.javaClass.name
        return configure(tag, savedInstanceState, manager, container)
    }

    fun configure(navTag: String, savedInstanceState: Bundle?, manager: FragmentManager, container: Int): ModallNavigation {
        this.tag = navTag
        this.mFragNavController = FragNavController(manager, container)
        this.mFragNavController.transactionListener = this
        this.mFragNavController.fragmentHideStrategy = FragNavController.DETACH
        this.mFragNavController.rootFragmentListener = this
        this.mFragNavController.defaultTransactionOptions = FragNavTransactionOptions.Builder().allowStateLoss(true).build()
        // prepareForUse must run before initialize so the controller finds its state under the
        // shared keys; clearCommonKeys then removes those keys so another helper reading the same
        // bundle does not pick them up.
        this.mFragNavController.initialize(0, this.prepareForUse(savedInstanceState))
        this.clearCommonKeys(savedInstanceState)
        this.restoreNavigation()
        return this
    }

    override fun getRootFragment(index: Int): Fragment {
        val root = root()
        // The root is marked modal, so closeTop on it goes to dismis, which this class blocks.
        root.setModalMode(true)
        root.setNavigation(this)
        return root
    }

    fun root(): ObservableFragment {
        val ref = rootFragmentProvider
        if (ref != null) {
            val provider = ref.get()
            if (provider != null) {
                return provider.rootFragment()
            }
        }
        return ObservableFragment()

    }

    // MARK: navigator2

    override fun dismis(animated: Boolean): Boolean {
        // Keeps the root: with one fragment on the stack, nothing is popped and false is returned.
        return if (this.mFragNavController.currentStack!!.size == 1)
            false
        else
            super.dismis(animated)
    }

    override fun cancel() {
        val ref: WeakReference<RootFragmentProvider>? = this.rootFragmentProvider
        if (ref != null) {
            val provider: RootFragmentProvider? = ref.get()
            if (provider != null) {
                provider.cancel()
            }
        }
    }

    /**
     * A single stack, whose root is built by getRootFragment.
     */
    override val numberOfRootFragments: Int
        get() = 1

}
