// Stand-in for FragNav's tab-history strategies (com.ncapdevi:frag-nav), which are not served.
// Without a strategy, back at a tab's root stays on that tab; UnlimitedTabHistoryStrategy goes back
// through every tab switched away from, most recent first, by asking its switch controller.
package com.ncapdevi.fragnav.tabhistory

import com.ncapdevi.fragnav.FragNavSwitchController

abstract class NavigationStrategy

class UnlimitedTabHistoryStrategy(val fragNavSwitchController: FragNavSwitchController) : NavigationStrategy()
