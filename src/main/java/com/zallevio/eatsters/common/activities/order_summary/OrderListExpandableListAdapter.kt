/*
 * Feeds an expandable list with one group per order item and, under it, one child per checked side
 * dish of that item. The init block builds two lists in the same order as the meals, so group
 * index i addresses both the meal in variants and its side dishes in mealSidesList. Group rows and
 * child rows inflate the receipt row layouts and fill in quantity, name and a price formatted with
 * the given currency. A collapsed group's price includes its side dishes. An expanded group shows
 * only the meal's own price, because its children then show their own prices.
 */
package com.zallevio.eatsters.common.activities.order_summary

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView

import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.model.IOrderItem
import com.zallevio.eatsters.common.model.ISideDish

class OrderListExpandableListAdapter(private val context: Context, meals: List<IOrderItem>, private val currency: String) :
    BaseExpandableListAdapter() {
    /**
     * mealsList and variants hold the same items in the same order: getGroup and getGroupCount
     * read this list, while getGroupView reads variants.
     */
    private val mealsList: List<IOrderItem> = meals
    private val variants: List<IOrderItem>
    /**
     * Index i holds the checked side dishes of meal i; a meal with none gets an empty list, which
     * gives a group with zero children.
     */
    private val mealSidesList: List<List<ISideDish>>

    override fun getChild(listPosition: Int, expandedListPosition: Int): Any {
        return mealSidesList[listPosition][expandedListPosition]
    }

    override fun getChildId(listPosition: Int, expandedListPosition: Int): Long {
        // Ids are plain positions, which matches hasStableIds returning false.
        return expandedListPosition.toLong()
    }

    override fun getChildView(
        listPosition: Int,
        expandedListPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup
    ): View {
        val dish = getChild(
            listPosition,
            expandedListPosition
        ) as ISideDish
        var cView = convertView
        // A recycled row is reused as it is; otherwise a new row is inflated without a parent.
        if (cView == null) {
            val layoutInflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            cView = layoutInflater.inflate(R.layout.item_sc_receipt_order_sub_item_cell, null)
        }

        cView!!.findViewById<TextView>(R.id.amountLabel).text = "${dish.amount}x"
        cView.findViewById<TextView>(R.id.nameLabel).text = dish.name
        // The child's price is amount times unit price; for example, 2 × 1.50 passes 3.0 and the
        // currency to the format string.
        cView.findViewById<TextView>(R.id.priceLabel).text = context.getString(R.string.meal_price_plus,
            dish.amount * dish.price,
            currency
        )

        return cView
    }

    override fun getChildrenCount(listPosition: Int): Int {
        return mealSidesList[listPosition].size
    }

    override fun getGroup(listPosition: Int): Any {
        return mealsList[listPosition]
    }

    override fun getGroupCount(): Int {
        return mealsList.size
    }

    override fun getGroupId(listPosition: Int): Long {
        return listPosition.toLong()
    }

    override fun getGroupView(listPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        val variant = variants[listPosition]
        var cView = convertView
        if (cView == null) {
            val layoutInflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            cView = layoutInflater.inflate(R.layout.item_sc_receipt_order_item_cell, null)
        }
        var subItemsTotal = 0.0

        // The meal's own price, for example 2 × 4.00 = 8.00.
        val itemsTotal = variant.amount * variant.price

        // Collapsed groups show the price including their side dishes
        if (!isExpanded) {
            for (dish in mealSidesList[listPosition]) {
                // For example, a collapsed meal of 2 × 4.00 with one side of 1 × 1.50 shows 9.50,
                // and the same meal expanded shows 8.00.
                subItemsTotal += dish.amount * dish.price
            }
        }

        var total = itemsTotal + subItemsTotal

        cView!!.findViewById<TextView>(R.id.amountLabel).text = "${variant.amount}x"
        cView.findViewById<TextView>(R.id.nameLabel).text = variant.name
        cView.findViewById<TextView>(R.id.priceLabel).text = context.getString(R.string.meal_price_plus,
            total,
            currency
        )

        return cView
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun isChildSelectable(listPosition: Int, expandedListPosition: Int): Boolean {
        return false
    }

    override fun areAllItemsEnabled(): Boolean {
        return false
    }

    /**
     * Runs after the property declarations above and assigns the two vals declared without a
     * value. It produces exactly one entry per meal, in input order.
     */
    init {
        val unpackedSideDishes = ArrayList<List<ISideDish>>()
        val unpackedVariants: MutableList<IOrderItem> =
            ArrayList<IOrderItem>()
        val numberOfDishes = meals.size

        var i = 0
        while (i < numberOfDishes) {
            val meal = meals[i]

            val sideDishes = ArrayList<ISideDish>()

            unpackedVariants.add(meal)

            // Only the side dishes the item reports as checked become children. They are copied
            // into a new list, so later structural changes to the returned list do not reach the
            // adapter.
            val checked = meal.getCheckedDishes()

            sideDishes.addAll(checked)

            unpackedSideDishes.add(sideDishes)


            i += 1
        }

        mealSidesList = unpackedSideDishes
        variants = unpackedVariants
    }
}
