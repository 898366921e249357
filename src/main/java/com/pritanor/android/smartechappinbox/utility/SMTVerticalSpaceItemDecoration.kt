/*
 * Adds the same gap, in pixels, below every row of a list, including the last; the other sides
 * stay zero.
 */
package com.pritanor.android.smartechappinbox.utility

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SMTVerticalSpaceItemDecoration(private val height: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.bottom = height
    }
}
