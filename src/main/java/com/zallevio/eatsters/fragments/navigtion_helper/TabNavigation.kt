/*
 * Drives five tabs on FragNavController, serving as its transaction and root-fragment listener and
 * its history strategy target. configure must run first: it builds the controller, opens tab 0
 * with state prepared from the saved bundle, then restores every tab. Back presses reach the top
 * fragment before the stack is popped.
 */
package com.zallevio.eatsters.fragments.navigtion_helper

import android.os.Bundle

import androidx.fragment.app.FragmentManager

import com.zallevio.eatsters.common.fragments.base.ObservableFragment
import com.zallevio.eatsters.common.fragments.navigation_helper.NavigationHelper
import com.zallevio.eatsters.common.fragments.orders.OrdersFragment
import com.zallevio.eatsters.common.helpers.UserHelper
import com.zallevio.eatsters.fragments.all_restaurants.AllRestaurantsTabFragment
import com.zallevio.eatsters.fragments.profile.ProfileFragment
import com.zallevio.eatsters.fragments.qr.ToTableFragment
import com.zallevio.eatsters.fragments.restaurants.RestaurantsFragment
import com.ncapdevi.fragnav.FragNavController
import com.ncapdevi.fragnav.FragNavTransactionOptions
import com.ncapdevi.fragnav.tabhistory.UnlimitedTabHistoryStrategy

class TabNavigation : NavigationHelper<ObservableFragment>() {

  override val numberOfRootFragments = 5

  fun configure(
    savedInstanceState: Bundle?,
    manager: FragmentManager,
    container: Int
  ): TabNavigation {
    tag = javaClass.name
    mFragNavController = FragNavController(manager, container)
    mFragNavController?.apply {
      transactionListener = this@TabNavigation
      fragmentHideStrategy = FragNavController.HIDE
      rootFragmentListener = this@TabNavigation
      defaultTransactionOptions = FragNavTransactionOptions.Builder().allowStateLoss(true).build()

      navigationStrategy = UnlimitedTabHistoryStrategy(this@TabNavigation)
      // With createEager all five root fragments are built during initialize, so the login checks
      // in fragmentFor run then.
      createEager = true

      initialize(0, prepareForUse(savedInstanceState))
      clearCommonKeys(savedInstanceState)
    }

    restoreNavigation()
    return this
  }

  override fun getRootFragment(index: Int): ObservableFragment = fragmentFor(index)

  private fun fragmentFor(tab: Int): ObservableFragment = when (tab) {
    0 -> RestaurantsFragment()
    1 -> AllRestaurantsTabFragment()
    2 -> ToTableFragment()
    // Profile and orders need a signed-in user; otherwise, like any index outside 0..4, the tab
    // gets an empty ObservableFragment.
    3 -> if (UserHelper.isUserLoggedIn()) ProfileFragment() else ObservableFragment()
    4 -> if (UserHelper.isUserLoggedIn()) OrdersFragment() else ObservableFragment()
    else -> ObservableFragment()
  }

  /**
   * If the top fragment consumes back (true), nothing else happens; if it returns false or there
   * is no top fragment, willBecomeActive runs and closeTop's result is returned.
   */
  override fun onBackPressed(): Boolean {
    return getTopFragment()?.onBackPressed()?.let {
      if (it) {
        return@let true
      }

      willBecomeActive()
      return@let closeTop()
    } ?: run {
      willBecomeActive()
      closeTop()
    }
  }

  override fun restoreNavigation() {
    for (i in 0 until numberOfRootFragments) {
      restoreNavigation(i)
    }
  }
}
