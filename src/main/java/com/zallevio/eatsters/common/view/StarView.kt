/*
 * Shows five tappable stars as a rating picker. Tapping a star lights it and every lower star,
 * dims the higher ones, then passes the 1-based rating to a weakly held listener. No rating is
 * stored, so the star drawables are the only record of the choice.
 */
package com.zallevio.eatsters.common.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.zallevio.eatsters.common.R
import java.lang.ref.WeakReference

class StarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Weak, so this view does not keep its listener alive; once the listener is collected, get()
     * returns null and ratings are silently dropped.
     */
    private var _listener: WeakReference<StarViewListener?>? = null
    var listener: StarViewListener?
        get() = _listener?.get()
        set(value) {
            _listener = WeakReference(value)
        }

    init {
        // Attaches the layout's views as children of this view, which the findViewById lookups in
        // the click handlers rely on.
        View.inflate(context, R.layout.partial_star_view, this)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        findViewById<ImageView>(R.id.star1).setOnClickListener {
            activate(listOf(findViewById(R.id.star1)))
            // Clicking star 1 leaves one star lit and four dimmed; each handler below moves that
            // split up by one.
            inActivate(listOf(findViewById(R.id.star2), findViewById(R.id.star3), findViewById(R.id.star4), findViewById(R.id.star5)))
            listener?.didSelectRating(1)
        }
        findViewById<ImageView>(R.id.star2).setOnClickListener {
            activate(listOf(findViewById(R.id.star1), findViewById(R.id.star2)))
            inActivate(listOf(findViewById(R.id.star3), findViewById(R.id.star4), findViewById(R.id.star5)))
            listener?.didSelectRating(2)
        }
        findViewById<ImageView>(R.id.star3).setOnClickListener {
            activate(listOf(findViewById(R.id.star1), findViewById(R.id.star2), findViewById(R.id.star3)))
            inActivate(listOf(findViewById(R.id.star4), findViewById(R.id.star5)))
            listener?.didSelectRating(3)
        }
        findViewById<ImageView>(R.id.star4).setOnClickListener {
            activate(listOf(findViewById(R.id.star1), findViewById(R.id.star2), findViewById(R.id.star3), findViewById(R.id.star4)))
            inActivate(listOf(findViewById(R.id.star5)))
            listener?.didSelectRating(4)
        }
        // No higher star exists, so nothing is dimmed here.
        findViewById<ImageView>(R.id.star5).setOnClickListener {
            activate(listOf(findViewById(R.id.star1), findViewById(R.id.star2), findViewById(R.id.star3), findViewById(R.id.star4), findViewById(R.id.star5)))
            listener?.didSelectRating(5)
        }
    }

    /**
     * Only swaps drawables; neither this nor inActivate notifies the listener.
     */
    fun activate(stars: List<ImageView>) {
        stars.forEach { it.setImageResource(R.drawable.ic_star_active) }
    }

    fun inActivate(stars: List<ImageView>) {
        stars.forEach { it.setImageResource(R.drawable.ic_star_inactive) }
    }

}
