/*
 * Shows the order tracking steps in a RecyclerView, one row per TrackStatus. Each item's subtype
 * picks a ViewType, and that type's ordinal is the view type number. resId and viewHolder turn the
 * number into a layout and a matching cell. onBindViewHolder casts the holder back and fills it
 * with the item and its 1-based step number, and drive-in cells report their actions through the
 * constructor's actionHandler.
 */
package com.zallevio.eatsters.common.activities.order_tracking

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.activities.order_tracking.cells.ConfirmationStatusCell
import com.zallevio.eatsters.common.activities.order_tracking.cells.DriveInStatusCell
import com.zallevio.eatsters.common.activities.order_tracking.cells.NavigationStatusCell
import com.zallevio.eatsters.common.activities.order_tracking.cells.NotifyInfoStatusCell

/**
 * Receives the Int that a drive-in cell passes to its own handler; the adapter only forwards it.
 */
class TrackStatusAdapter(val actionHandler: (Int) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Assigning this directly does not notify the RecyclerView; reloadData replaces the list and
     * redraws every row.
     */
    var items: List<TrackStatus> = emptyList()

    /**
     * Any status that is not one of the three listed subtypes, or a position past the end of the
     * list, gets the notify-info type.
     */
    override fun getItemViewType(position: Int): Int = when (getItem(position)) {
        is ConfirmationStatus -> ViewType.CONFIRMATION_STATUS.ordinal
        is NavigationStatus -> ViewType.NAVIGATION_STATUS.ordinal
        is DriveInStatus -> ViewType.DRIVE_IN_STATUS.ordinal
        else -> ViewType.NOTIFY_INFO_STATUS.ordinal
    }

    private fun getItem(position: Int): TrackStatus? = items.getOrNull(position)

    /**
     * resId, viewHolder and getItemViewType must agree on the same ordinals; an unrecognised value
     * falls to the notify-info layout and cell in both mappings.
     */
    fun resId(viewType: Int): Int =
        when (viewType) {
            ViewType.CONFIRMATION_STATUS.ordinal -> R.layout.item_confirmation_status_cell
            ViewType.NAVIGATION_STATUS.ordinal -> R.layout.item_navigation_status_cell
            ViewType.DRIVE_IN_STATUS.ordinal -> R.layout.item_drive_in_status_cell
            else -> R.layout.item_notify_info_status_cell
        }

    fun viewHolder(viewType: Int, view: View): RecyclerView.ViewHolder = when (viewType) {
        ViewType.CONFIRMATION_STATUS.ordinal -> ConfirmationStatusCell(view)
        ViewType.NAVIGATION_STATUS.ordinal -> NavigationStatusCell(view)
        ViewType.DRIVE_IN_STATUS.ordinal -> DriveInStatusCell(view)
        else -> NotifyInfoStatusCell(view)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        viewHolder(
            viewType,
            LayoutInflater
                .from(parent.context)
                .inflate(resId(viewType), parent, false)
        )

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Step numbers shown in the cells start at 1
        val pos = position + 1
        val item = getItem(position)

        // The safe casts leave a holder of the wrong cell class unbound rather than throwing, and
        // a subtype not listed here binds nothing.
        when (item) {
            is ConfirmationStatus -> {
                (holder as? ConfirmationStatusCell)?.apply {
                    configure(item)
                    configurePosition(pos)
                }
            }

            is NavigationStatus -> {
                (holder as? NavigationStatusCell)?.apply {
                    configure(item)
                    configurePosition(pos)
                }
            }

            is DriveInStatus -> {
                (holder as? DriveInStatusCell)?.apply {
                    configure(item)
                    // This is set on every bind, so a recycled cell always forwards to this
                    // adapter's handler.
                    actionHandler = {
                        this@TrackStatusAdapter.actionHandler(it)
                    }
                    configurePosition(pos)
                }
            }

            is NotifyInfoStatus -> {
                (holder as? NotifyInfoStatusCell)?.apply {
                    configure(item)
                    configurePosition(pos)
                }
            }
            null -> Unit
        }
    }

    override fun getItemCount(): Int = items.size

    fun reloadData(items: List<TrackStatus>) {
        this.items = items
        notifyDataSetChanged()
    }

    /**
     * Only the ordinals are used, so reordering these entries changes the view type numbers; the
     * three mappings follow along because none of them hard-codes a number.
     */
    enum class ViewType {
        CONFIRMATION_STATUS,
        NOTIFY_INFO_STATUS,
        NAVIGATION_STATUS,
        DRIVE_IN_STATUS
    }
}
