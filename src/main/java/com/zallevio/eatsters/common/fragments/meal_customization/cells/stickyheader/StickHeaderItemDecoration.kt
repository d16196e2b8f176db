/*
 * On each frame, after the items are drawn, onDrawOver asks the listener which header owns the
 * first attached child. It takes that header's view from a one-entry cache, or inflates and
 * measures it, then draws it at the top or shifted up. The header view is never attached to the
 * RecyclerView, so it is measured and laid out by hand. The cache is keyed only by position, so
 * notifySetDataChanged must be called when a header's contents change.
 */
package com.zallevio.eatsters.common.fragments.meal_customization.cells.stickyheader

import android.graphics.Canvas
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws the header of the topmost visible item over the list, pushed up by the next header as it
 * scrolls in.
 */
class StickHeaderItemDecoration(private val listener: StickyHeaderInterface) : RecyclerView.ItemDecoration() {

    private var currentHeader: Pair<Int, View>? = null

    /**
     * Drops the cached header view, so the next draw binds it again.
     */
    fun notifySetDataChanged() {
        currentHeader = null
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)
        val topChild = parent.getChildAt(0) ?: return
        val topChildPosition = parent.getChildAdapterPosition(topChild)
        // A child without an adapter position, such as one being removed, gets no header this
        // frame.
        if (topChildPosition == RecyclerView.NO_POSITION) return

        val headerPosition = listener.getHeaderPositionForItem(topChildPosition)
        // When the returned position is not a header, nothing is drawn.
        if (!listener.isHeader(headerPosition)) return
        val header = headerView(headerPosition, parent)

        // The header is laid out at 0, so its bottom equals its height: a 48 px header touches the
        // child that spans y = 48.
        val contactPoint = header.bottom
        val childInContact = childInContact(parent, contactPoint)
        if (childInContact != null && listener.isHeader(parent.getChildAdapterPosition(childInContact))) {
            moveHeader(c, header, childInContact)
            return
        }
        drawHeader(c, header)
    }

    private fun headerView(headerPosition: Int, parent: RecyclerView): View {
        currentHeader?.let { if (it.first == headerPosition) return it.second }
        // Inflated against the parent without attaching, which gives it the layout params that
        // fixLayoutSize reads.
        val header = LayoutInflater.from(parent.context)
            .inflate(listener.getHeaderLayout(headerPosition), parent, false)
        listener.bindHeaderData(header, headerPosition)
        fixLayoutSize(parent, header)
        currentHeader = Pair(headerPosition, header)
        return header
    }

    private fun drawHeader(c: Canvas, header: View) {
        c.save()
        c.translate(0f, 0f)
        header.draw(c)
        c.restore()
    }

    private fun moveHeader(c: Canvas, currentHeader: View, nextHeader: View) {
        c.save()
        // Example: with the next header's top at 30 and the current header 48 tall, the shift is
        // -18, so the current header's bottom meets the next header's top.
        c.translate(0f, (nextHeader.top - currentHeader.height).toFloat())
        currentHeader.draw(c)
        c.restore()
    }

    private fun childInContact(parent: RecyclerView, contactPoint: Int): View? {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            // Picks the child with top <= contactPoint < bottom; a child ending exactly at the
            // point does not count.
            if (child.bottom > contactPoint && child.top <= contactPoint) return child
        }
        return null
    }

    private fun fixLayoutSize(parent: ViewGroup, view: View) {
        val widthSpec = View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY)
        // Width is exact to the parent's and height unspecified, so the header takes its own
        // height; getChildMeasureSpec subtracts the parent's padding.
        val heightSpec = View.MeasureSpec.makeMeasureSpec(parent.height, View.MeasureSpec.UNSPECIFIED)
        val childWidthSpec = ViewGroup.getChildMeasureSpec(
            widthSpec, parent.paddingLeft + parent.paddingRight, view.layoutParams.width
        )
        val childHeightSpec = ViewGroup.getChildMeasureSpec(
            heightSpec, parent.paddingTop + parent.paddingBottom, view.layoutParams.height
        )
        view.measure(childWidthSpec, childHeightSpec)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    }

    interface StickyHeaderInterface {
        /**
         * Position of the header of the item at itemPosition.
         */
        fun getHeaderPositionForItem(itemPosition: Int): Int

        fun getHeaderLayout(headerPosition: Int): Int

        fun bindHeaderData(header: View, headerPosition: Int)

        fun isHeader(itemPosition: Int): Boolean
    }
}
