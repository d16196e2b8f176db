// Stand-in for FragNav's FragNavSwitchController (com.ncapdevi:frag-nav), which is not served:
// what a tab-history strategy calls to switch back to an earlier tab.
package com.ncapdevi.fragnav

interface FragNavSwitchController {
    fun switchTab(index: Int, transactionOptions: FragNavTransactionOptions?)
}
