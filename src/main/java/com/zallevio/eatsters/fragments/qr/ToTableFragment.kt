/*
 * Hosts a two-tab pager that switches between scanning a table code and typing it by hand, and
 * tells its view model whether the scanner should run. Once the view exists, configureNavigation
 * attaches a ToTablePagerAdapter built on the child fragment manager and links the tabs to it.
 * willBecomeActive posts true to scannerState and willBecomeInActive posts false.
 */
package com.zallevio.eatsters.fragments.qr

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.viewpager.widget.ViewPager
import com.zallevio.eatsters.R
import com.zallevio.eatsters.common.fragments.base.ObservableFragment
import com.google.android.material.tabs.TabLayout

class ToTableFragment: ObservableFragment() {

    val viewModel: ToTableViewModel by viewModels()
    /**
     * Created in configureNavigation and never reset here, so it stays non-null across later view
     * creations.
     */
    private var pageNavigation: ToTablePagerAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_to_table, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        configureNavigation()
    }

    override fun willBecomeActive() {
        super.willBecomeActive()

        // Posts true while this screen is active. It pairs with the false posted in
        // willBecomeInActive.
        viewModel.scannerState.postValue(true)
    }

    override fun willBecomeInActive() {
        super.willBecomeInActive()

        viewModel.scannerState.postValue(false)
    }

    private fun configureNavigation() {
        // Skip if navigation is already set up
        if (pageNavigation != null && requireView().findViewById<TabLayout>(R.id.tabs).childCount == 2) {
            return
        }

        // Uses childFragmentManager, so the page fragments become children of this fragment.
        // ToTableManuallyFragment relies on this when it casts parentFragment.
        pageNavigation = ToTablePagerAdapter(requireContext(), childFragmentManager)

        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = pageNavigation
        // Tab titles come from the adapter's getPageTitle. The pager passed here is the same one
        // that received the adapter above.
        requireView().findViewById<TabLayout>(R.id.tabs).setupWithViewPager(view?.findViewById(R.id.viewPager))
    }
}
