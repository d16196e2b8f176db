/*
 * Binds one Meal to a list cell: its name, its formatted price and a Glide-loaded image. Taps on
 * the image go to a delegate that is held weakly. configure stores the meal and currency so that
 * reload can repeat the binding. The delegate is looked up at tap time, so a delegate set after
 * configure still receives taps.
 */
package com.zallevio.eatsters.common.adapter.meal_customization

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.adapter.restaurant_details.BaseCell
import com.zallevio.eatsters.common.model.Meal
import com.makeramen.roundedimageview.RoundedImageView
import java.lang.ref.WeakReference

class RelatedMealCell(view: View) : BaseCell(view) {
    var name: TextView
    var price: TextView
    var image: RoundedImageView
    var model: Meal? = null
    var currency: String = ""
    var delegate: WeakReference<RelatedMealCellDelegate>? = null
    /**
     * Reads through the weak reference. Assigning a value wraps it in a new WeakReference, so the
     * cell does not keep the delegate alive.
     */
    var _delegate: RelatedMealCellDelegate?
        get() = delegate?.get()
        set(value) {
            delegate = WeakReference<RelatedMealCellDelegate>(value)
        }

    init {
        name = view.findViewById(R.id.tvMealName)
        price = view.findViewById(R.id.tvPrice)
        image = view.findViewById(R.id.ivItemMenu)
    }

    @SuppressLint("SetTextI18n")
    fun configure(item: Meal, currency: String) {
        model = item
        this.currency = currency

        val context = name.context

        name.text = item.name
        price.text =
            context.getString(R.string.meal_price, item.computedPrice, currency)

        // A non-null picture URL gets the "https:" scheme prefixed. Without a URL, Glide loads the
        // placeholder drawable itself.
        val pictureUrl: Any =
            if (item.pictureURL != null) "https:${item.pictureURL}"
            else R.drawable.ic_meal_placeholder

        Glide.with(context)
            .load(pictureUrl)
            .placeholder(R.drawable.ic_meal_placeholder)
            .apply(RequestOptions.centerCropTransform())
            .into(image)

        // The listener captures item and reads _delegate on each tap. If the delegate is null or
        // has been collected, the tap does nothing.
        image.setOnClickListener {
            _delegate?.addMeal(item)
        }
    }

    /**
     * Repeats configure with the stored meal and currency. It does nothing until configure has run
     * once.
     */
    fun reload() {
        model?.let { configure(it, currency) }
    }
}
