/*
 * Defines the two sides of the inbox screen's view and presenter pair. The view exposes switches
 * for its loaders, containers, category popup and chips, and the message list. The presenter
 * exposes loading, refresh, paging and filter actions. The view holds its presenter through
 * getPresenter and setPresenter, and SMTInboxPresenter in this package implements the presenter
 * side.
 */
package com.pritanor.android.smartechappinbox.views.fragment

import android.widget.PopupWindow
import com.pritanor.android.smartechappinbox.network.model.SMTInboxCategory
import com.pritanor.android.smartechappinbox.network.model.SMTInboxMessageData
import com.pritanor.android.smartechappinbox.utility.SMTInboxLocalRequestType

interface SMTInboxContract {
    interface ViewSMTInbox {
        fun getPresenter(): SMTInboxPresenter?
        fun setPresenter(presenter: SMTInboxPresenter?)
        /**
         * The presenter sets this to true before adding a page and to false after.
         */
        fun setPaginationLoadingStatus(isLoading: Boolean)
        fun handleEmptyContainerVisibility(show: Boolean)
        fun handleInboxRecyclerContainerVisibility(show: Boolean)
        fun displayCategoryFilterView(popupWindow: PopupWindow)
        fun initCategoryFilter(categoryList: ArrayList<SMTInboxCategory>)
        fun setNotificationRecycleViewAdapter(notificationList: ArrayList<SMTInboxMessageData>)
        fun showLoading(show: Boolean)
        fun showError(message: String)
        fun showPullToRefreshLoader(show: Boolean)
        fun showPaginationLoader(show: Boolean)
    }

    interface SMTInboxPresenter {
        fun fetchInboxData()
        fun handleInboxMessageRequest(requestType: SMTInboxLocalRequestType)
        fun showCategoryFilterView()
        fun updateCategoryFilterAndChips()
    }
}
