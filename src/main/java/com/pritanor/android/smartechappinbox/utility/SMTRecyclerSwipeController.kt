/*
 * Lets a list row be swiped to the right and hands the swiped row's adapter position to an
 * SMTSwipeControllerActions. While the row moves, an icon slides in from the row's left edge.
 */
package com.pritanor.android.smartechappinbox.utility

import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/** Rows swipe right only; the icon is drawn in the space that the swipe uncovers. */
class SMTRecyclerSwipeController(
    private val actions: SMTSwipeControllerActions,
    private val icon: Drawable
) : ItemTouchHelper.Callback() {

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        makeMovementFlags(0, ItemTouchHelper.RIGHT)

    /**
     * Rows cannot be dragged to reorder; returning false tells ItemTouchHelper that no move took
     * place.
     */
    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // adapterPosition is passed on as is, including NO_POSITION (-1) if the row is no longer
        // bound.
        actions.onRightSwiped(viewHolder.adapterPosition)
    }

    override fun onChildDraw(
        c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
        dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean
    ) {
        val item = viewHolder.itemView
        if (dX > 0) {
            // The icon is centred vertically and slides in horizontally. With a 48 px icon and dX
            // 20, left = item.left + 20 - 48 = item.left - 28, and from dX 48 on the icon is fully
            // shown.
            val top = item.top + (item.height - icon.intrinsicHeight) / 2
            val left = item.left + minOf(dX.toInt(), icon.intrinsicWidth) - icon.intrinsicWidth
            icon.setBounds(left, top, left + icon.intrinsicWidth, top + icon.intrinsicHeight)
            icon.draw(c)
        }
        // super translates the row itself by dX, uncovering the icon that was drawn first.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }
}
