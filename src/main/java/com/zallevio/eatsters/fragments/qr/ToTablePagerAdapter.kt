/*
 * Supplies the two pages of the to-table pager: position 0 is scanning and position 1 is manual
 * entry. Titles and fragments use the same position mapping. Only the visible page is resumed.
 */
package com.zallevio.eatsters.fragments.qr

import android.content.Context
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.zallevio.eatsters.R
import com.zallevio.eatsters.common.fragments.base.ObservableFragment

class ToTablePagerAdapter(val context: Context, fm: FragmentManager): FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    override fun getPageTitle(position: Int): CharSequence? =
        when (position) {
            // Any position other than 1 falls through to the scan title, matching getItem.
            1 -> context.getString(R.string.to_table_manual_fragment)
            else -> context.getString(R.string.to_table_scan_fragment)
        }

    /**
     * Returns a new fragment on each call. FragmentPagerAdapter calls this only when it has no
     * existing fragment for the position.
     */
    override fun getItem(position: Int): ObservableFragment {
        return when(position) {
            1 -> ToTableManuallyFragment()
            else -> ToTableScanFragment()
        }
    }

    override fun getCount(): Int {
        // Must stay in step with the when branches above.
        return 2
    }
}
