/*
 * Builds the pager for the meal customization screen, with one page per meal and one extra
 * trailing page. Each page is a new MealCustomizationFragment that is given only its index. Titles
 * are read from the same meals list that sets the count, so the two stay in step.
 */
package com.zallevio.eatsters.common.adapter.meal_customization

import android.content.Context
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.zallevio.eatsters.common.DependencyProvider
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.fragments.base.ObservableFragment
import com.zallevio.eatsters.common.fragments.meal_customization.MealCustomizationFragment
import com.zallevio.eatsters.common.model.Meal

class MealCustomizationAdapter(
    val context: Context,
    val meals: List<Meal>,
    val currency: String,
    fm: FragmentManager
) :
    FragmentPagerAdapter(fm) {

    /**
     * The count is one more than the number of meals, so an empty list still gives a pager with
     * the single extra page.
     */
    override fun getCount(): Int {
        return meals.size + 1
    }

    // Meal name and price per page; the last page is the "add more" tab
    override fun getPageTitle(position: Int): CharSequence? {
        if (position < meals.size) {
            // A selected variant's name takes the place of the meal's own name, and the price
            // follows on a second line with the currency appended.
            val name = meals[position].selectedVariant?.name ?: meals[position].name
            return name + "\n" + meals[position].fullPrice + currency
        } else {
            return DependencyProvider.appContext().getString(R.string.tab_add_more)
        }
    }

    /**
     * The fragment gets no Meal from here, only its index. Position meals.size is the extra page.
     */
    override fun getItem(position: Int): ObservableFragment {
        val fragment = MealCustomizationFragment()
        fragment.position = position
        return fragment
    }
}
