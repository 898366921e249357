/*
 * Robolectric tests drive the inbox screen end to end: each test stores messages with
 * storeMessage, opens the screen with openInbox and asserts on the notifications RecyclerView, its
 * SMTInboxNotificationAdapter and the visibility of status views. Every test starts from
 * resetSingletons, and it calls idle after each action whose outcome it checks next. Tests that
 * check persisted state read it back with storedStatus, and tests that check recorded events
 * install a RecordingBroker first and read its events list.
 */
package com.pritanor.android.smartechappinbox.views.fragment

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.pritanor.android.smartechappinbox.R
import com.pritanor.android.smartechappinbox.RecordingBroker
import com.pritanor.android.smartechappinbox.example.storeMessage
import com.pritanor.android.smartechappinbox.idle
import com.pritanor.android.smartechappinbox.openInbox
import com.pritanor.android.smartechappinbox.resetSingletons
import com.pritanor.android.smartechappinbox.storedStatus
import com.pritanor.android.smartechappinbox.utility.SMTInboxMessageStatus
import com.pritanor.android.smartechappinbox.views.adapter.SMTInboxNotificationAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SMTInboxFragmentTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = resetSingletons()

    private fun Activity.list() = findViewById<RecyclerView>(R.id.notifications_list)
    private fun Activity.adapter() = list().adapter as SMTInboxNotificationAdapter
    /**
     * Reads titles from the adapter's data, so it counts every loaded item, not only rows that are
     * laid out.
     */
    private fun Activity.titles() = adapter().notificationList.map { it.smtPayload.title }
    /**
     * Reads titles from the attached child views instead, so it checks on-screen order and bound
     * text but covers only the rows currently laid out.
     */
    private fun Activity.rowTitles() = (0 until list().childCount).map {
        list().getChildAt(it).findViewById<TextView>(R.id.txtTitle).text.toString()
    }
    private fun Activity.visibility(id: Int) = findViewById<View>(id).visibility

    @Test
    fun openingListsStoredMessagesNewestFirstAfterTheProgressDialog() {
        storeMessage(context, "t1", "First")
        storeMessage(context, "t2", "Second")
        // The DELETED message must not appear, and t2 was stored after t1, so the expected order
        // is Second then First.
        storeMessage(context, "t3", "Deleted", status = SMTInboxMessageStatus.DELETED.value)
        val activity = openInbox()
        assertEquals(listOf("Second", "First"), activity.rowTitles())
        assertEquals("Body of Second", activity.list().getChildAt(0).findViewById<TextView>(R.id.txtBody).text)
        // The latest dialog is the loading progress dialog, so it has to be dismissed once the
        // list has loaded.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(View.GONE, activity.visibility(R.id.txtDataNotAvailableView))
    }

    @Test
    fun openingAnEmptyStoreShowsTheEmptyText() {
        val activity = openInbox()
        assertEquals(View.VISIBLE, activity.visibility(R.id.txtDataNotAvailableView))
        assertEquals(View.GONE, activity.visibility(R.id.container_button))
    }

    @Test
    fun pullToRefreshShowsMessagesStoredSinceAndStopsTheSpinner() {
        storeMessage(context, "t1", "First")
        val activity = openInbox()
        storeMessage(context, "t2", "Second")
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.swiperefreshLayout)
        refresh.isRefreshing = true
        // SwipeRefreshLayout has no getter for its listener, so reflection reads the private field
        // to fire a refresh the way a pull gesture would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener
        listener.onRefresh()
        idle()
        assertEquals(listOf("Second", "First"), activity.titles())
        assertFalse(refresh.isRefreshing)
    }

    @Test
    fun loadMoreAndScrollingToTheEndAppendThePages() {
        // 25 messages load in pages of 10: 10 on opening, 20 after Load More, then the last page
        // of 5 when the list is scrolled to the end.
        for (i in 1..25) storeMessage(context, "t$i", "Message $i")
        val activity = openInbox()
        assertEquals(10, activity.adapter().itemCount)
        activity.findViewById<View>(R.id.btnLoadMore).performClick()
        idle()
        assertEquals(20, activity.adapter().itemCount)
        assertEquals(View.GONE, activity.visibility(R.id.progressBarFragment))
        // The offset is far larger than the list, so the scroll always reaches the last row
        // whatever the row height.
        activity.list().scrollBy(0, 100000)
        idle()
        assertEquals(25, activity.adapter().itemCount)
        // Newest first, so the oldest message, Message 1, ends up at the bottom.
        assertEquals("Message 1", activity.titles().last())
    }

    @Test
    fun choosingCategoriesFiltersTheListAndShowsTheirChips() {
        // The fourth argument is the category, and the filter menu builds its checkboxes from
        // these categories.
        storeMessage(context, "t1", "Welcome", "News")
        storeMessage(context, "t2", "Sale", "Offers")
        storeMessage(context, "t3", "Update", "News")
        val activity = openInbox()
        activity.findViewById<View>(R.id.toolbar_option_menu).performClick()
        val popup = shadowOf(context).latestPopupWindow
        assertTrue(popup.isShowing)
        val boxes = popup.contentView as LinearLayout
        val news = (0 until boxes.childCount).map { boxes.getChildAt(it) as CheckBox }.single { it.text == "News" }
        news.performClick()
        idle()
        // Only the two News messages remain, newest first.
        assertEquals(listOf("Update", "Welcome"), activity.titles())
        val chips = activity.findViewById<ChipGroup>(R.id.chipGroup)
        assertEquals(listOf("News"), (0 until chips.childCount).map { (chips.getChildAt(it) as Chip).text.toString() })
        // A second click unchecks News, which restores all three messages and removes every chip.
        news.performClick()
        idle()
        assertEquals(3, activity.titles().size)
        assertEquals(0, chips.childCount)
    }

    @Test
    fun swipingARowRightDeletesItForGood() {
        val broker = RecordingBroker().install()
        storeMessage(context, "t1", "First", "News")
        storeMessage(context, "t2", "Second", "Offers")
        val activity = openInbox()
        // ItemTouchHelper attaches itself as an item decoration, and index 1 holds it here because
        // another decoration was added first.
        val helper = activity.list().getItemDecorationAt(1) as ItemTouchHelper
        // The callback is private, so reflection reads it to call onSwiped directly and skip a
        // simulated drag.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback")
            .apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        // Position 0 is Second, the newest message.
        callback.onSwiped(activity.list().findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.RIGHT)
        idle()
        assertEquals(listOf("First"), activity.titles())
        assertEquals(SMTInboxMessageStatus.DELETED.value, storedStatus("t2"))
        assertEquals(47, broker.events.last().eventId)
        // A fresh screen also leaves out Second, which shows the deletion was stored and did not
        // only change the adapter.
        assertEquals(listOf("First"), openInbox().titles())

        // Removing the last remaining row has to switch the screen to the empty text.
        callback.onSwiped(activity.list().findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.RIGHT)
        idle()
        assertEquals(View.VISIBLE, activity.visibility(R.id.txtDataNotAvailableView))
    }

    @Test
    fun rowsOnScreenAtOrBelowDeliveredBecomeViewedOnce() {
        val broker = RecordingBroker().install()
        storeMessage(context, "t1", "Delivered")
        // t1 keeps the default status from storeMessage, while t2 is already READ, which ranks
        // above the viewed step.
        storeMessage(context, "t2", "Clicked", status = SMTInboxMessageStatus.READ.value)
        val activity = openInbox()
        assertEquals(SMTInboxMessageStatus.VIEWED.value, storedStatus("t1"))
        assertEquals(SMTInboxMessageStatus.READ.value, storedStatus("t2"))
        // t1 is the oldest message, so it is the last item, and its status in memory changes as
        // well as in storage.
        assertEquals("viewed", activity.adapter().notificationList.last().smtPayload.status)
        (activity.supportFragmentManager.fragments.single() as SMTInboxFragment).updateMessageViewStatus()
        assertEquals(listOf(45), broker.events.map { it.eventId })
    }

    @Test
    fun notificationBroadcastsUpdateTheList() {
        storeMessage(context, "t1", "First")
        storeMessage(context, "t2", "Second")
        val activity = openInbox()
        val broadcasts = LocalBroadcastManager.getInstance(context)
        broadcasts.sendBroadcast(Intent("com.smartech.EVENT_PN_CLICKED").putExtra("notification_trid", "t1"))
        // A dismissal with an unknown trid must change nothing, so both rows stay.
        broadcasts.sendBroadcast(Intent("com.smartech.EVENT_PN_DISMISSED").putExtra("notification_trid", "unknown"))
        idle()
        assertEquals("clicked", activity.adapter().notificationList.last().smtPayload.status)
        assertEquals(2, activity.titles().size)

        broadcasts.sendBroadcast(Intent("com.smartech.EVENT_PN_DISMISSED").putExtra("notification_trid", "t2"))
        idle()
        assertEquals(listOf("First"), activity.titles())
        // Dismissing removes the row from the list but leaves the stored status at VIEWED and does
        // not mark it DELETED.
        assertEquals(SMTInboxMessageStatus.VIEWED.value, storedStatus("t2"))

        storeMessage(context, "t3", "Third")
        // Third was stored behind the screen's back, and the refresh broadcast reloads it into the
        // list.
        broadcasts.sendBroadcast(Intent("com.smartech.EVENT_INBOX_REFRESH"))
        idle()
        assertEquals(listOf("Third", "Second", "First"), activity.titles())
    }

    @Test
    fun theBackControlClosesTheScreenUnlessDisabled() {
        // With the disableBack extra set, the back control is hidden; without it, tapping the
        // control finishes the activity.
        assertEquals(View.GONE, openInbox(Intent().putExtra("disableBack", true)).visibility(R.id.toolbar_layout_left))
        val activity = openInbox()
        activity.findViewById<View>(R.id.toolbar_layout_left).performClick()
        assertTrue(activity.isFinishing)
    }
}
