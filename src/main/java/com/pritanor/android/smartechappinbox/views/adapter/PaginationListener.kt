/*
 * Turns RecyclerView scroll callbacks into paging decisions. It asks the subclass for its loading
 * and last-page state before calling loadMoreItems, and passes scroll state changes straight
 * through.
 */
package com.pritanor.android.smartechappinbox.views.adapter

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Asks for the next page when the list is scrolled down to its last row, unless a page is loading
 * or the last page is shown. After each scroll it tells whether the list can scroll at all.
 */
abstract class PaginationListener(private val layoutManager: LinearLayoutManager) : RecyclerView.OnScrollListener() {

    abstract fun isLastPage(): Boolean

    abstract fun isLoading(): Boolean

    abstract fun loadMoreItems()

    abstract fun isRecylerViewScrollable(isRecylerViewScrollable: Boolean)

    abstract fun onScrollStateChangedRecyclerView(recyclerView: RecyclerView, newState: Int)

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        isRecylerViewScrollable(recyclerView.canScrollVertically(1) || recyclerView.canScrollVertically(-1))
        // Only downward scrolls count. With 10 rows, loading starts once row index 9 is visible.
        // isLoading blocks a second request while one is running, so the subclass has to set it
        // around each load.
        if (dy > 0 && !isLoading() && !isLastPage() &&
            layoutManager.findLastVisibleItemPosition() >= layoutManager.itemCount - 1
        ) {
            loadMoreItems()
        }
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        onScrollStateChangedRecyclerView(recyclerView, newState)
    }
}
