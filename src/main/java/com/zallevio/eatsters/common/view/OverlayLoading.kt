/*
 * A RelativeLayout that inflates the overlay layout into itself and serves as the loading
 * indicator by toggling its own visibility. When inflated from XML it starts hidden.
 */
package com.zallevio.eatsters.common.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import com.zallevio.eatsters.common.R

class OverlayLoading
@JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr), LoadingView {

    init {
        inflate(context, R.layout.partial_overlay_loading, this)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Consuming every touch on the overlay keeps taps from reaching the views underneath while
        // it is shown.
        findViewById<RelativeLayout>(R.id.loading_overlay).setOnTouchListener { _, _ -> true }
        hideLoading()
    }

    override fun showLoading() {
        visibility = View.VISIBLE
    }

    override fun hideLoading() {
        // GONE rather than INVISIBLE, so the overlay takes no layout space while hidden.
        visibility = View.GONE
    }
}
