/*
 * Exposes the given fragment as a function returning it each call.
 */
package com.zallevio.eatsters.fragments.restaurants

import androidx.fragment.app.Fragment

class FragmentProvider(private val fragment: Fragment) : () -> Fragment {
    override operator fun invoke(): Fragment  = fragment
}
