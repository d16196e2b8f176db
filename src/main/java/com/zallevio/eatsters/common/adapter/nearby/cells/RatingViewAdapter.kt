/*
 * Sets a restaurant cell's rating text from the rating_not_rated template, with score and
 * totalScoresCount as format arguments, parsed as legacy-mode HTML.
 */
package com.zallevio.eatsters.common.adapter.nearby.cells

import android.view.View
import android.widget.TextView

import androidx.core.text.HtmlCompat

import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.model.Restaurant

class RatingViewAdapter(val view : View){

    var rating: TextView = view.findViewById<View>(R.id.tvRating) as TextView

    fun configure(restaurant: Restaurant){
        rating.text = HtmlCompat.fromHtml(view.context.getString(
                R.string.rating_not_rated, restaurant.score, restaurant.totalScoresCount),
                HtmlCompat.FROM_HTML_MODE_LEGACY)

        // The gray star is set on every call, whatever the score.
        rating.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_star_gray, 0, 0, 0)
    }

}
