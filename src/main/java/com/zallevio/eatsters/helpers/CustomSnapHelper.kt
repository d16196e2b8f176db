package com.zallevio.eatsters.helpers

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Snaps the item nearest the start of the list to the start edge (top of a vertical list),
 * instead of the center as LinearSnapHelper does.
 */
class CustomSnapHelper : LinearSnapHelper() {

    override fun calculateDistanceToFinalSnap(layoutManager: RecyclerView.LayoutManager, targetView: View): IntArray {
        val out = IntArray(2)
        if (layoutManager.canScrollHorizontally()) {
            out[0] = distanceToStart(targetView, horizontalHelper(layoutManager))
        }
        if (layoutManager.canScrollVertically()) {
            out[1] = distanceToStart(targetView, verticalHelper(layoutManager))
        }
        return out
    }

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        if (layoutManager !is LinearLayoutManager) return super.findSnapView(layoutManager)
        val helper = if (layoutManager.canScrollVertically()) verticalHelper(layoutManager) else horizontalHelper(layoutManager)
        val firstPosition = layoutManager.findFirstVisibleItemPosition()
        if (firstPosition == RecyclerView.NO_POSITION) return null
        val firstView = layoutManager.findViewByPosition(firstPosition) ?: return null
        // At the end of the list the last item is snapped, so it can be reached.
        if (layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.itemCount - 1) {
            return layoutManager.findViewByPosition(layoutManager.itemCount - 1)
        }
        val visibleEnd = helper.getDecoratedEnd(firstView) - helper.startAfterPadding
        // More than half of the first item still shows: snap it; otherwise the next one.
        return if (visibleEnd >= helper.getDecoratedMeasurement(firstView) / 2) {
            firstView
        } else {
            layoutManager.findViewByPosition(firstPosition + 1)
        }
    }

    private fun distanceToStart(targetView: View, helper: OrientationHelper): Int {
        return helper.getDecoratedStart(targetView) - helper.startAfterPadding
    }

    // Made per call: the list gets a new layout manager on every reload.
    private fun verticalHelper(layoutManager: RecyclerView.LayoutManager) =
        OrientationHelper.createVerticalHelper(layoutManager)

    private fun horizontalHelper(layoutManager: RecyclerView.LayoutManager) =
        OrientationHelper.createHorizontalHelper(layoutManager)
}
