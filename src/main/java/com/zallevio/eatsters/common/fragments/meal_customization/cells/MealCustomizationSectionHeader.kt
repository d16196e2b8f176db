/*
 * Binds a section header row of the meal customization list: the title, a label for the category's
 * item limit, and a required dot that can pulse. configure first cancels any running pulse, then
 * lets the category decide the dot and the label; if there is no category, both are hidden. The
 * pulse is an ObjectAnimator kept in a field, so the next bind of this recycled holder can stop
 * it.
 */
package com.zallevio.eatsters.common.fragments.meal_customization.cells

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.adapter.PlainTableCell
import com.zallevio.eatsters.common.fragments.meal_customization.MCData
import com.zallevio.eatsters.common.model.SideDishCategory
import com.zallevio.eatsters.common.util.hide
import com.zallevio.eatsters.common.util.makeInvisible
import com.zallevio.eatsters.common.util.show

class MealCustomizationSectionHeader(view: View) : PlainTableCell<MCData.HeaderData>(view) {
    val titleLabel = view.findViewById<TextView>(R.id.titleLabel)
    val maxItemsLabel = view.findViewById<TextView>(R.id.maxItemsLabel)
    val requiredDot = view.findViewById<View>(R.id.requiredDot)
    val bgContainer = view.findViewById<FrameLayout>(R.id.bgContainer)
    /**
     * The dot's current pulse, replaced on each start so that configure can cancel it.
     */
    var animation: ObjectAnimator? = null

    init {
        (view as? FrameLayout)?.apply {
            // Children of the root may draw into its padding area instead of being clipped at it;
            // if the root is not a FrameLayout, this step is skipped.
            clipToPadding = false
        }
    }

    override fun configure(item: MCData.HeaderData) {
        // A recycled holder may still be running the endless pulse from an earlier row, so it is
        // stopped before the new row decides whether to pulse.
        animation?.cancel()

        titleLabel.text = item.title

        val category = item.category
        if (category != null) {
            showAnimationIfNeed(category)
            showMaxItemsLabelIfNeed(category)
        } else {
            maxItemsLabel.hide()
            requiredDot.hide()
        }
    }

    private fun showMaxItemsLabelIfNeed(category: SideDishCategory) {
        // Zero means no limit, so the label is made invisible; 1 uses the singular string; any
        // other value, e.g. 3, fills the plural string's placeholder with 3.
        when (category.maxNumber) {
            0 -> {
                // there's no max constraint
                maxItemsLabel.makeInvisible()
            }
            1 -> {
                maxItemsLabel.text = maxItemsLabel.context.getString(R.string.max_item)
                maxItemsLabel.show()
            }
            else -> {
                maxItemsLabel.text = maxItemsLabel.context.getString(R.string.max_items, category.maxNumber)
                maxItemsLabel.show()
            }
        }
    }

    private fun showAnimationIfNeed(category: SideDishCategory) {
        if (category.shouldAnimate) {
            requiredDot.show()
            showDotAnimation()
        } else {
            requiredDot.hide()
        }
    }

    private fun showDotAnimation() {
        requiredDot.apply {
            // The scale is reset to 1 first because each holder gives only an end value, so the
            // animator starts from the dot's current scale; a dot left enlarged by an earlier
            // pulse would otherwise pulse from that size.
            scaleX = 1.0f
            scaleY = 1.0f
            this@MealCustomizationSectionHeader.animation = ObjectAnimator.ofPropertyValuesHolder(requiredDot,
                PropertyValuesHolder.ofFloat("scaleX", 2.0f),
                PropertyValuesHolder.ofFloat("scaleY", 2.0f)).apply {
                // Each 310 ms leg grows the dot to twice its size, and REVERSE shrinks it back, so
                // one full pulse takes 620 ms and repeats until cancel is called.
                duration = 310
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.REVERSE
                start()
            }
        }
    }
}
