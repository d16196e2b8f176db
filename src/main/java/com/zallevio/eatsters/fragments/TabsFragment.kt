package com.zallevio.eatsters.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import com.zallevio.eatsters.DependencyProvider
import com.zallevio.eatsters.R
import com.zallevio.eatsters.common.fragments.MainViewModel
import com.zallevio.eatsters.common.fragments.base.ObservableFragment
import com.zallevio.eatsters.common.fragments.restaurant_details.RestaurantDetailsFragment
import com.zallevio.eatsters.fragments.navigtion_helper.TabNavigation
import com.zallevio.eatsters.fragments.restaurants.RestaurantsFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ncapdevi.fragnav.FragNavSwitchController
import com.ncapdevi.fragnav.FragNavTransactionOptions
import com.nex3z.notificationbadge.NotificationBadge
import java.lang.ref.WeakReference

/**
 * Root of the main screen: the five tabs of TabNavigation under a bottom navigation. The profile
 * and orders tabs are offered only to a logged-in user.
 */
class TabsFragment : ObservableFragment(), FragNavSwitchController {

    private val tabsViewModel: TabsViewModel by activityViewModels()
    private val mainViewModel: MainViewModel by activityViewModels()

    /**
     * Built once per fragment, so a recreated view reuses the tab stacks kept in the child
     * fragment manager.
     */
    private var tabNavigation: TabNavigation? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tabsViewModel.startListenForCurrentLocation()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tabs, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        configureNavigation(savedInstanceState)
        configureBottomNavigation()
        startObserving()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        tabNavigation?.onSaveInstanceState(outState)
    }

    private fun configureNavigation(savedInstanceState: Bundle?) {
        if (tabNavigation == null) {
            tabNavigation = TabNavigation().configure(savedInstanceState, childFragmentManager, R.id.tabs_container)
            // Tab switches made by the navigation itself (tab history on back) update the bar.
            tabNavigation?.tabsSwitchListener(WeakReference(this))
        }
    }

    private fun bottomNavigation() = requireView().findViewById<BottomNavigationView>(R.id.bottomNavigation)

    private fun configureBottomNavigation() {
        val menu = bottomNavigation().menu
        addTab(menu, TAB_NEARBY, R.string.tabs_title_nearby, android.R.drawable.ic_menu_mylocation)
        addTab(menu, TAB_ALL_RESTAURANTS, R.string.tabs_title_all_restaurants, android.R.drawable.ic_menu_sort_by_size)
        addTab(menu, TAB_TO_TABLE, R.string.tabs_title_to_table, android.R.drawable.ic_menu_camera)
        if (tabsViewModel.isUserLoggedIn()) {
            addTab(menu, TAB_PROFILE, R.string.tabs_title_profile, android.R.drawable.ic_menu_myplaces)
            addTab(menu, TAB_ORDERS, R.string.tabs_title_orders, android.R.drawable.ic_menu_agenda)
        }
        markSelected(tabNavigation?.currentTab() ?: TAB_NEARBY)

        // Selecting the shown tab again goes back one step in it.
        bottomNavigation().setOnNavigationItemSelectedListener {
            tabNavigation?.didSelectTab(it.itemId - 1)
            true
        }
        bottomNavigation().setOnNavigationItemReselectedListener {
            tabNavigation?.didSelectTab(it.itemId - 1)
        }
    }

    /**
     * Menu item ids are the tab index plus one.
     */
    private fun addTab(menu: Menu, tab: Int, title: Int, icon: Int) {
        menu.add(Menu.NONE, tab + 1, tab, title).setIcon(icon)
    }

    /**
     * Checks the item without calling the selection listener.
     */
    private fun markSelected(tab: Int) {
        view?.findViewById<BottomNavigationView>(R.id.bottomNavigation)?.menu?.findItem(tab + 1)?.isChecked = true
    }

    private fun startObserving() {
        tabsViewModel.switchTabEvent.observe(viewLifecycleOwner) { event ->
            // Only tabs shown in the bar are switched to.
            if (bottomNavigation().menu.findItem(event.index + 1) != null && event.index != tabNavigation?.currentTab()) {
                tabNavigation?.didSelectTab(event.index)
                markSelected(event.index)
            }
        }
        tabsViewModel.addMorePortionsAction.observe(viewLifecycleOwner) {
            showCartRestaurant()
        }
        tabsViewModel.searchAction.observe(viewLifecycleOwner) {
            tabsViewModel.updateSearchction(it)
        }
        mainViewModel.activeOrdersCount.observe(viewLifecycleOwner) { count ->
            requireView().findViewById<NotificationBadge>(R.id.ordersBadge).setNumber(count)
        }
    }

    /**
     * "Add more" in the cart comes back here. Unless the shown tab already lists meals (the nearby
     * list or this restaurant's menu), the cart's restaurant is opened so more can be added.
     */
    private fun showCartRestaurant() {
        val restaurant = DependencyProvider.orderStateManager().selectedRestaurant ?: return
        val top = tabNavigation?.getTopFragment()
        if (top is RestaurantsFragment || (top is RestaurantDetailsFragment && top.restaurantId == restaurant.id)) {
            return
        }
        tabNavigation?.push(RestaurantDetailsFragment().apply {
            restaurantId = restaurant.id
            this.restaurant = restaurant
        })
    }

    override fun switchTab(index: Int, transactionOptions: FragNavTransactionOptions?) {
        markSelected(index)
    }

    override fun onBackPressed(): Boolean {
        return tabNavigation?.onBackPressed() ?: false
    }

    companion object {
        const val TAB_NEARBY = 0
        const val TAB_ALL_RESTAURANTS = 1
        const val TAB_TO_TABLE = 2
        const val TAB_PROFILE = 3
        const val TAB_ORDERS = 4
    }
}
