/*
 * Checks SMTAppInboxEventRecorder against a real store. A recorded status is written to the inbox
 * table in both cases, but it reaches the installed broker only while the events setting allows
 * it.
 */
package com.pritanor.android.smartechappinbox.helpers

import android.content.Context
import com.pritanor.android.smartechappinbox.RecordingBroker
import com.pritanor.android.smartechappinbox.SmartechAppInbox
import com.pritanor.android.smartechappinbox.example.storeMessage
import com.pritanor.android.smartechappinbox.resetSingletons
import com.pritanor.android.smartechappinbox.storedStatus
import com.pritanor.android.smartechappinbox.utility.SMTInboxMessageStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SMTAppInboxEventRecorderTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Resetting first means the store and the recorder are built on this test's application
        // and then hold the freshly stored t1.
        resetSingletons()
        storeMessage(context, "t1", "First")
    }

    @Test
    fun aReadWithAUrlIsStoredAndPublishedWithItsLink() {
        // Installed after the reset, so the broker sits on the same recorder instance that
        // recordInboxEvent then runs on.
        val broker = RecordingBroker().install()
        SMTAppInboxEventRecorder.getInstance(context)
            .recordInboxEvent("t1", "https://example.com/offer?utm_source=inbox", SMTInboxMessageStatus.READ.value)
        assertEquals(SMTInboxMessageStatus.READ.value, storedStatus("t1"))
        val event = broker.events.single()
        // Exactly one event must be published, and its id is checked against a fixed value.
        assertEquals(46, event.eventId)
        // The link is passed through unchanged as inboxClickLink, next to the trid.
        assertEquals(mapOf("trid" to "t1", "inboxClickLink" to "https://example.com/offer?utm_source=inbox"), event.payload)
    }

    @Test
    fun withEventsTurnedOffTheStatusIsStoredButNothingIsPublished() {
        // commit() writes synchronously, so the setting is in place before the recorder reads it.
        context.getSharedPreferences(SmartechAppInbox.PREFERENCES, Context.MODE_PRIVATE).edit()
            .putBoolean(SmartechAppInbox.KEY_EVENT_ENABLED, false).commit()
        val broker = RecordingBroker().install()
        SMTAppInboxEventRecorder.getInstance(context).recordInboxEvent("t1", null, SMTInboxMessageStatus.VIEWED.value)
        assertEquals(SMTInboxMessageStatus.VIEWED.value, storedStatus("t1"))
        // The stored status does not depend on the setting; only publishing does.
        assertTrue(broker.events.isEmpty())
    }
}
