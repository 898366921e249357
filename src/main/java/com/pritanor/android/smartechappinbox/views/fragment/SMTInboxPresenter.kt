/*
 * Keeps the whole inbox in memory and shows a slice of it. loadMessages rereads the store and
 * rebuilds the category list. showMessages pushes the selected categories as chips and the first
 * pages*pageSize filtered messages to the view. All work runs synchronously on the calling thread,
 * so each loader is switched on and off within one call. Category selections survive reloads by
 * name.
 */
package com.pritanor.android.smartechappinbox.views.fragment

import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.PopupWindow
import com.pritanor.android.smartechappinbox.db.SMTAppInboxDatabaseService
import com.pritanor.android.smartechappinbox.network.model.SMTInboxCategory
import com.pritanor.android.smartechappinbox.network.model.SMTInboxMessageData
import com.pritanor.android.smartechappinbox.utility.SMTInboxLocalRequestType
import com.pritanor.android.smartechappinbox.utility.SMTInboxMessageType
import java.lang.ref.WeakReference

/**
 * Reads the inbox messages from the store and hands the view as many pages of them as were asked
 * for, only those in the selected categories when any is selected.
 */
class SMTInboxPresenter(
    private val view: SMTInboxContract.ViewSMTInbox,
    private val context: Context
) : SMTInboxContract.SMTInboxPresenter {

    private val pageSize = 10
    /**
     * The number of pages shown so far. It only grows, so a refresh keeps the same number of rows
     * visible.
     */
    private var pages = 1
    private var messages = ArrayList<SMTInboxMessageData>()
    private var categories = ArrayList<SMTInboxCategory>()

    override fun fetchInboxData() {
        view.showLoading(true)
        loadMessages()
        showMessages()
        view.showLoading(false)
    }

    override fun handleInboxMessageRequest(requestType: SMTInboxLocalRequestType) {
        when (requestType) {
            SMTInboxLocalRequestType.PULLTOREFRESH -> {
                loadMessages()
                showMessages()
                // Only the hide is sent here; the refresh itself has already finished by this
                // point.
                view.showPullToRefreshLoader(false)
            }
            SMTInboxLocalRequestType.PAGINATION -> {
                view.setPaginationLoadingStatus(true)
                view.showPaginationLoader(true)
                // A page is added only while more filtered messages exist. With 23 messages, pages
                // goes from 1 to 2 (10 < 23), then to 3 (20 < 23), and stays at 3 (30 >= 23).
                if (pages * pageSize < filteredMessages().size) pages++
                showMessages()
                view.showPaginationLoader(false)
                view.setPaginationLoadingStatus(false)
            }
        }
    }

    /** A popup with a check box for each category; each change filters the list and the chips. */
    override fun showCategoryFilterView() {
        val list = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
        }
        for (category in categories) {
            list.addView(CheckBox(context).apply {
                text = category.name
                isChecked = category.isSelected
                // Each tap updates the category and reshows the list at once, keeping the current
                // page count.
                setOnCheckedChangeListener { _, isChecked ->
                    category.isSelected = isChecked
                    showMessages()
                }
            })
        }
        val wrap = ViewGroup.LayoutParams.WRAP_CONTENT
        // The final true makes the popup focusable; where it appears is left to the view.
        view.displayCategoryFilterView(PopupWindow(list, wrap, wrap, true))
    }

    /** Called once a message is removed: the categories and chips are those of the messages left. */
    override fun updateCategoryFilterAndChips() {
        // Rereading the store lets a category with no messages left drop out of the filter.
        loadMessages()
        showMessages()
    }

    private fun loadMessages() {
        // On a failed read, the previous messages and categories are kept and an error is shown.
        // Callers still go on to showMessages with the old data.
        messages = SMTAppInboxDatabaseService.getInstance(WeakReference(context))
            .getAllInboxMessages(SMTInboxMessageType.INBOX_MESSAGE.value)
            ?: return view.showError("The inbox could not be read")
        // The selection is taken before categories is replaced, so names chosen before a reload
        // stay chosen. For example, if News was selected and the store holds News and Offers, News
        // stays checked.
        val selected = selectedCategoryNames()
        // Messages without a category add no entry. Names keep their first-seen order, which is
        // newest message first.
        categories = messages.mapNotNull { it.smtPayload.category }.distinct()
            .mapTo(ArrayList()) { SMTInboxCategory(it, it in selected) }
    }

    private fun selectedCategoryNames() = categories.filter { it.isSelected }.map { it.name }

    private fun filteredMessages(): List<SMTInboxMessageData> {
        val selected = selectedCategoryNames()
        // No selection means no filter. Otherwise a message must match a selected name, so
        // uncategorised messages are hidden.
        return messages.filter { selected.isEmpty() || it.smtPayload.category in selected }
    }

    private fun showMessages() {
        view.initCategoryFilter(categories.filterTo(ArrayList()) { it.isSelected })
        // For example, pages 2 with 25 filtered messages shows the first 20.
        view.setNotificationRecycleViewAdapter(ArrayList(filteredMessages().take(pages * pageSize)))
    }
}
