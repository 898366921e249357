/*
 * Shows the app inbox as a RecyclerView list. In onCreateView it builds the views and the adapter,
 * creates the presenter and asks it for data. The presenter then calls back through the
 * ViewSMTInbox methods to supply lists, loaders and category chips. Local broadcasts for clicked,
 * dismissed and refreshed messages update the list in place. A right swipe removes an item and
 * records a DELETED event. Scroll-idle and the first layout mark visible items as viewed.
 * isLoading and isLastPage are the state shared with the pagination listener. onAttach must set
 * mContext and onCreate must read the arguments before onCreateView uses them.
 */
package com.pritanor.android.smartechappinbox.views.fragment

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.chip.ChipGroup
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.smartechappinbox.R
import com.pritanor.android.smartechappinbox.categorychips.CategoryChipController
import com.pritanor.android.smartechappinbox.db.SMTAppInboxDatabaseService
import com.pritanor.android.smartechappinbox.helpers.SMTAppInboxEventRecorder
import com.pritanor.android.smartechappinbox.network.model.SMTInboxCategory
import com.pritanor.android.smartechappinbox.network.model.SMTInboxMessageData
import com.pritanor.android.smartechappinbox.utility.SMTInboxLocalRequestType
import com.pritanor.android.smartechappinbox.utility.SMTInboxMessageStatus
import com.pritanor.android.smartechappinbox.utility.SMTInboxMessageType
import com.pritanor.android.smartechappinbox.utility.SMTInboxUtility
import com.pritanor.android.smartechappinbox.utility.SMTRecyclerSwipeController
import com.pritanor.android.smartechappinbox.utility.SMTSwipeControllerActions
import com.pritanor.android.smartechappinbox.utility.SMTVerticalSpaceItemDecoration
import com.pritanor.android.smartechappinbox.views.SMTViewUtils
import com.pritanor.android.smartechappinbox.views.adapter.PaginationListener
import com.pritanor.android.smartechappinbox.views.adapter.SMTInboxNotificationAdapter
import java.lang.ref.WeakReference

@Suppress("DEPRECATION")
class SMTInboxFragment : Fragment(), SMTInboxContract.ViewSMTInbox {

    /**
     * Returned by the pagination listener's isLoading() and set by the presenter through
     * setPaginationLoadingStatus, so scrolling can tell whether a page request is already running.
     */
    var isLoading: Boolean = false
    /**
     * Public so code outside the fragment can set it; within this class it is only read, by the
     * listener's isLastPage().
     */
    var isLastPage: Boolean = false
    /**
     * True while the user drags the list and reset to false when scrolling goes idle; only written
     * here.
     */
    var isUpdateViewStatus: Boolean = false

    private var mAlertDialog: AlertDialog? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    /**
     * Filled from the "disableBack" argument in onCreate and read by toggleBackButton in
     * onCreateView, which relies on onCreate running first.
     */
    private var isDisableBack: Boolean = false

    /**
     * Assigned in onCreateView; like the other lateinit views, reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mView: View
    private lateinit var mContext: Context
    private lateinit var chipGroup: ChipGroup
    private lateinit var progressBar: ProgressBar

    lateinit var btnLoadMore: Button
    private lateinit var mMessageRecyclerView: RecyclerView
    private lateinit var mOptionMenu: AppCompatImageView
    private lateinit var txtDataNotAvailableView: TextView
    private lateinit var mLayLoadMoreContainer: LinearLayout
    private lateinit var mLayInboxRecyclerViewContainer: LinearLayout

    /**
     * Created in onCreateView, or replaced through setPresenter; every presenter call is
     * null-safe, so calls made before it exists do nothing.
     */
    private var presenter: SMTInboxContract.SMTInboxPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are optional; without the key, the back button stays visible.
        arguments?.run {
            if (containsKey("disableBack")) {
                isDisableBack = getBoolean("disableBack")
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Stored here because onCreateView, the adapter, the broadcast registration and onDestroy
        // all use this context.
        mContext = context
    }

    @SuppressLint("InflateParams")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without a parent, so the layout_* attributes of the root element are not
        // resolved against the container.
        mView = inflater.inflate(R.layout.smt_inbox_fragment_layout, null)
        txtDataNotAvailableView = mView.findViewById(R.id.txtDataNotAvailableView)
        swipeRefreshLayout = mView.findViewById(R.id.swiperefreshLayout)
        mMessageRecyclerView = mView.findViewById(R.id.notifications_list)
        mLayInboxRecyclerViewContainer = mView.findViewById(R.id.layInboxRecyclerViewContainer)
        mLayLoadMoreContainer = mView.findViewById(R.id.container_button)
        mOptionMenu = mView.findViewById(R.id.toolbar_option_menu)
        progressBar = mView.findViewById(R.id.progressBarFragment)
        btnLoadMore = mView.findViewById(R.id.btnLoadMore)
        chipGroup = mView.findViewById(R.id.chipGroup)
        // Must come after mView is assigned, because toggleBackButton looks the toolbar view up
        // inside mView.
        toggleBackButton()
        mView.findViewById<RelativeLayout>(R.id.toolbar_layout_left).setOnClickListener { activity?.onBackPressed() }

        // The adapter must exist before fetchInboxData, because setRecylerViewAdapter casts the
        // current adapter to SMTInboxNotificationAdapter.
        setRecyclerviewProperties()
        presenter = SMTInboxPresenter(this, mContext)
        presenter?.fetchInboxData()

        mOptionMenu.setOnClickListener {
            presenter?.showCategoryFilterView()
        }

        swipeRefreshLayout?.setOnRefreshListener {
            presenter?.handleInboxMessageRequest(SMTInboxLocalRequestType.PULLTOREFRESH)
        }

        // Registered only after all views are bound, since the receiver reads the adapter and
        // toggles views.
        registerLocalBroadcast()

        // Sends the same PAGINATION request that the scroll listener sends from loadMoreItems.
        btnLoadMore.setOnClickListener {
            presenter?.handleInboxMessageRequest(SMTInboxLocalRequestType.PAGINATION)
        }

        return mView
    }

    /**
     * LocalBroadcastManager delivers on the main thread, so onReceive may touch views directly.
     */
    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            SMTLogger.d("receiver", "Got message and action is ${intent.action}: ")
            updateInboxMessage(context, intent)
        }
    }

    private fun updateInboxMessage(context: Context, intent: Intent) {
        try {
            val action = intent.action

            // A refresh reloads every inbox-type message from the database. A null or empty result
            // leaves the current list on screen unchanged.
            if (action == "com.smartech.EVENT_INBOX_REFRESH") {
                val notificationList = SMTAppInboxDatabaseService.getInstance(WeakReference(context))
                    .getAllInboxMessages(SMTInboxMessageType.INBOX_MESSAGE.value)

                if (notificationList != null && notificationList.size > 0) {
                    setRecylerViewAdapter(notificationList)
                }

                // Returns early because refresh broadcasts need no position lookup.
                return
            }

            val extras = intent.extras
            // A missing extra gives a null trid, which getInboxItemPosition turns into -1.
            val trId = extras?.getString("notification_trid")

            val position = getInboxItemPosition(trId)

            if (action == "com.smartech.EVENT_PN_CLICKED") {
                (mMessageRecyclerView.adapter as? SMTInboxNotificationAdapter)?.updateItemStatus(
                    position,
                    "clicked"
                )
            } else if (action == "com.smartech.EVENT_PN_DISMISSED") {
                // A dismiss coming from a broadcast removes the row but passes false, so no
                // DELETED event is recorded here; an unknown trid (-1) is ignored.
                if (position > -1) {
                    handleInboxDismissEvent(position, false)
                }
            }
        } catch (e: Throwable) {
            // Any failure is only logged; that one broadcast is dropped.
            SMTLogger.printStackTrace(e)
        }
    }

    /**
     * Removes a row by adapter position. When updateStatusInSDK is true (the swipe path), it first
     * reads the item and records a DELETED event using tridOriginal. The read must happen before
     * removeItemAtPosition, which shifts later positions.
     */
    private fun handleInboxDismissEvent(position: Int, updateStatusInSDK: Boolean) {
        try {
            if (updateStatusInSDK) {
                val adapter = mMessageRecyclerView.adapter as? SMTInboxNotificationAdapter
                adapter?.getItemFromPosition(position)?.let { item ->
                    context?.let {
                        // With no attached context the event is skipped, but the row is still
                        // removed below.
                        SMTAppInboxEventRecorder
                            .getInstance(it)
                            .recordInboxEvent(
                                item.smtPayload.tridOriginal,
                                null,
                                SMTInboxMessageStatus.DELETED.value
                            )
                    }
                }
            }

            (mMessageRecyclerView.adapter as? SMTInboxNotificationAdapter)?.removeItemAtPosition(position)

            (mMessageRecyclerView.adapter as? SMTInboxNotificationAdapter)?.run {
                // Uses itemCount read after the removal.
                setMessagesCounts(itemCount)

                // When the last item is gone, the empty text is shown and the load-more container
                // is hidden.
                if (listSize < 1) {
                    handleEmptyContainerVisibility(true)
                    handleInboxRecyclerContainerVisibility(false)
                }
            }
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    /**
     * Searches the adapter's list linearly for the first item whose payload trid matches;
     * tridOriginal is not compared. For example, trids [a, b, c] and "b" give 1. A null or empty
     * trid, a missing adapter or no match gives -1.
     */
    private fun getInboxItemPosition(messageTrid: String?): Int {
        if (messageTrid.isNullOrEmpty()) return -1

        val notificationList = (mMessageRecyclerView.adapter as? SMTInboxNotificationAdapter)?.notificationList

        notificationList?.let { list ->
            for (i in list.indices) {
                val item = list[i]
                if (messageTrid == item.smtPayload.trid) {
                    return i
                }
            }
        }

        return -1
    }

    /**
     * Listens for exactly the three actions that updateInboxMessage handles. If registration
     * throws, the error is logged and the fragment gets no live updates.
     */
    private fun registerLocalBroadcast() {
        try {
            val intentFilter = IntentFilter().apply {
                addAction("com.smartech.EVENT_PN_CLICKED")
                addAction("com.smartech.EVENT_PN_DISMISSED")
                addAction("com.smartech.EVENT_INBOX_REFRESH")
            }

            LocalBroadcastManager.getInstance(mContext)
                .registerReceiver(
                    mMessageReceiver,
                    intentFilter
                )
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    private fun setMessagesCounts(size: Int) {
    }

    private fun setRecyclerviewProperties() {
        mMessageRecyclerView.layoutManager = LinearLayoutManager(mContext)
        mMessageRecyclerView.addItemDecoration(SMTVerticalSpaceItemDecoration(20))

        val adapter = SMTInboxNotificationAdapter(mContext)

        mMessageRecyclerView.adapter = adapter

        // The listener reads the fragment's isLastPage and isLoading fields and routes
        // loadMoreItems to a PAGINATION request.
        mMessageRecyclerView.addOnScrollListener(object : PaginationListener(mMessageRecyclerView.layoutManager as LinearLayoutManager) {

            override fun isLastPage(): Boolean {
                return this@SMTInboxFragment.isLastPage
            }

            override fun isLoading(): Boolean {
                return this@SMTInboxFragment.isLoading
            }

            override fun loadMoreItems() {
                presenter?.handleInboxMessageRequest(SMTInboxLocalRequestType.PAGINATION)
            }

            // When the listener reports that the list cannot scroll, the load-more button is
            // shown, offering a manual way to request the next page. Otherwise it is hidden
            // directly.
            override fun isRecylerViewScrollable(isRecylerViewScrollable: Boolean) {
                if (!isRecylerViewScrollable) {
                    activity?.runOnUiThread {
                        btnLoadMore.visibility = View.VISIBLE
                    }
                } else {
                    btnLoadMore.visibility = View.GONE
                }
            }

            // View status is updated only when scrolling settles to idle, not during drags, so
            // each scroll gesture marks the items visible at its end.
            override fun onScrollStateChangedRecyclerView(recyclerView: RecyclerView, newState: Int) {
                when(newState) {
                    RecyclerView.SCROLL_STATE_DRAGGING -> {
                        isUpdateViewStatus = true
                    }

                    RecyclerView.SCROLL_STATE_IDLE -> {
                        isUpdateViewStatus = false
                        updateMessageViewStatus()
                    }
                }
            }
        })

        // A one-shot listener: after the first layout it marks the initially visible items as
        // viewed, then removes itself so later layouts do not repeat this.
        mMessageRecyclerView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                updateMessageViewStatus()
                mMessageRecyclerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        // Used as the swipe background icon; the !! below throws if the platform drawable cannot
        // be loaded.
        val icon = ContextCompat.getDrawable(mContext, android.R.drawable.ic_menu_delete)

        val swipeActions = object : SMTSwipeControllerActions() {
            // Removes the swiped row with a DELETED event, then asks the presenter to refresh the
            // category filter and chips after the list changed.
            override fun onRightSwiped(position: Int) {
                handleInboxDismissEvent(position, true)
                presenter?.updateCategoryFilterAndChips()
            }
        }

        val recyclerSwipeController = SMTRecyclerSwipeController(swipeActions, icon!!)
        val itemTouchHelper = ItemTouchHelper(recyclerSwipeController)
        itemTouchHelper.attachToRecyclerView(mMessageRecyclerView)

        mMessageRecyclerView.setHasFixedSize(true)
        mMessageRecyclerView.setItemViewCacheSize(25)
    }

    override fun getPresenter(): SMTInboxContract.SMTInboxPresenter? {
        return presenter
    }

    override fun setPresenter(presenter: SMTInboxContract.SMTInboxPresenter?) {
        this.presenter = presenter
    }

    /**
     * Called by the presenter around page requests; the pagination listener sees the new value
     * through isLoading().
     */
    override fun setPaginationLoadingStatus(isLoading: Boolean) {
        this.isLoading = isLoading
    }

    override fun handleEmptyContainerVisibility(show: Boolean) {
        val viewToggle = when (show) {
            true -> View.VISIBLE
            false -> View.GONE
        }

        txtDataNotAvailableView.visibility = viewToggle
    }
    /**
     * Toggles mLayLoadMoreContainer, the view bound from container_button.
     */
    override fun handleInboxRecyclerContainerVisibility(show: Boolean) {
        val viewToggle = when (show) {
            true -> View.VISIBLE
            false -> View.GONE
        }

        mLayLoadMoreContainer.visibility = viewToggle
    }

    override fun displayCategoryFilterView(popupWindow: PopupWindow) {
        popupWindow.showAsDropDown(mOptionMenu)
    }

    /**
     * Posted to the UI thread. Existing chips are cleared before CategoryChipController rebuilds
     * them from categoryList inside mView. With no activity, nothing happens.
     */
    override fun initCategoryFilter(categoryList: ArrayList<SMTInboxCategory>) {
        try {
            activity?.let {
                it.runOnUiThread {
                    chipGroup.removeAllViews()
                    CategoryChipController.initCategory(it, mView, categoryList)
                }
            }
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    override fun setNotificationRecycleViewAdapter(notificationList: ArrayList<SMTInboxMessageData>) {
        setRecylerViewAdapter(notificationList)
    }

    /**
     * Runs on the UI thread and does nothing if the fragment has no activity. An empty list shows
     * the empty text; otherwise the list container is shown. Sizes 1 or 2 force the load-more
     * button and its container visible, size 0 hides them, and larger sizes leave them unchanged.
     * The adapter data is then replaced and fully redrawn.
     */
    private fun setRecylerViewAdapter(notificationList: ArrayList<SMTInboxMessageData>) {
        try {
            activity?.runOnUiThread {
                if (notificationList.isEmpty()) {
                    handleEmptyContainerVisibility(true)
                    handleInboxRecyclerContainerVisibility(false)
                } else {
                    handleEmptyContainerVisibility(false)
                    handleInboxRecyclerContainerVisibility(true)
                }

                if (notificationList.size in 1..2) {
                    btnLoadMore.visibility = View.VISIBLE
                    mLayLoadMoreContainer.visibility = View.VISIBLE
                }

                if (notificationList.size < 1) {
                    btnLoadMore.visibility = View.GONE
                    mLayLoadMoreContainer.visibility = View.GONE
                }

                (mMessageRecyclerView.adapter as SMTInboxNotificationAdapter).setMessages(notificationList)
                (mMessageRecyclerView.adapter as SMTInboxNotificationAdapter).notifyDataSetChanged()
            }
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    /**
     * Any earlier dialog is dismissed before a new one is stored, so only the latest is tracked.
     * Hiding dismisses it but keeps the reference.
     */
    override fun showLoading(show: Boolean) {
        if (show) {
            SMTViewUtils.dismissProgress(mAlertDialog)
            mAlertDialog = SMTViewUtils.showProgress(mContext, getString(R.string.inbox_loading))
        } else {
            mAlertDialog?.run {
                SMTViewUtils.dismissProgress(this)
            }
        }
    }

    override fun showError(message: String) {
    }

    /**
     * Drives the pull-to-refresh spinner that the PULLTOREFRESH request started.
     */
    override fun showPullToRefreshLoader(show: Boolean) {
        swipeRefreshLayout?.isRefreshing = show
    }

    /**
     * Posted to the UI thread so the presenter may call this from any thread.
     */
    override fun showPaginationLoader(show: Boolean) {
        activity?.runOnUiThread {
            progressBar.visibility = when(show) {
                true -> View.VISIBLE
                false -> View.GONE
            }
        }
    }

    /**
     * Undoes the receiver registration and scroll listeners added in onCreateView, using the same
     * context stored in onAttach.
     */
    override fun onDestroy() {
        LocalBroadcastManager.getInstance(mContext)
            .unregisterReceiver(
                mMessageReceiver
            )

        mMessageRecyclerView.clearOnScrollListeners()

        super.onDestroy()
    }

    private fun hideView(view: View) {
        view.visibility = View.GONE
    }

    private fun showView(view: View) {
        view.visibility = View.VISIBLE
    }

    private fun toggleBackButton() {
        if (isDisableBack) {
            mView.findViewById<RelativeLayout>(R.id.toolbar_layout_left).visibility = View.GONE
        } else {
            mView.findViewById<RelativeLayout>(R.id.toolbar_layout_left).visibility = View.VISIBLE
        }
    }

    //---------------------------------------------------
    // Utility method
    //---------------------------------------------------

    internal fun updateMessageViewStatus() {
        // Without a LinearLayoutManager, both ends fall back to 0, so only position 0 is checked.
        // For example, first 3 and last 6 check positions 3, 4, 5 and 6.
        val firstVisibleItemPosition =
            (mMessageRecyclerView.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition()
                ?: 0
        val lastVisibleItemPosition =
            (mMessageRecyclerView.layoutManager as? LinearLayoutManager)?.findLastVisibleItemPosition()
                ?: 0

        val localRange = (firstVisibleItemPosition..lastVisibleItemPosition)

        for (position in localRange) {
            (mMessageRecyclerView.adapter as? SMTInboxNotificationAdapter)?.getItemFromPosition(position)?.let { item ->
                updateInboxMessageStatusToViewed(item, position)
            }
        }
    }

    /**
     * Moves one item to "viewed" in both the adapter and the payload, and records a VIEWED event
     * using tridOriginal.
     */
    private fun updateInboxMessageStatusToViewed(inboxMessageData: SMTInboxMessageData, position: Int) {
        try {
            val messageStatus = inboxMessageData.smtPayload.status

            val currentIntMessageStatus = SMTInboxUtility.getIntInboxStatusFromString(messageStatus)

            // Statuses whose numeric value is above DELIVERED are left untouched, and no event is
            // recorded for them.
            if (currentIntMessageStatus > SMTInboxMessageStatus.DELIVERED.value) return

            (mMessageRecyclerView.adapter as? SMTInboxNotificationAdapter)?.updateItemStatus(
                position,
                "viewed"
            )
            // The payload object is also updated in place, so later checks on this same item read
            // "viewed".
            inboxMessageData.smtPayload.status = "viewed"

            context?.let {
                // With no attached context, the event is skipped, but the on-screen status is
                // already changed.
                SMTAppInboxEventRecorder
                    .getInstance(it)
                    .recordInboxEvent(
                        inboxMessageData.smtPayload.tridOriginal,
                        null,
                        SMTInboxMessageStatus.VIEWED.value
                    )
            }
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

}
