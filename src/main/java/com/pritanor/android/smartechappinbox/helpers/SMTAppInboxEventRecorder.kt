/*
 * Records app inbox message events and publishes them through a message broker held by a single
 * shared instance. A status change first updates the stored message, then maps the status to an
 * event id, builds a payload and publishes it. Publishing happens only when inbox events are
 * enabled and a broker has been set through setMessageBroker, so that call must come first.
 */
package com.pritanor.android.smartechappinbox.helpers

import android.content.Context
import android.util.Log
import com.pritanor.android.SMTModuleEventConstants
import com.pritanor.android.event.SMTEventId
import com.pritanor.android.event.SMTEventRecorderModel
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.module.IMessageBroker
import com.pritanor.android.smartechappinbox.SmartechAppInbox
import com.pritanor.android.smartechappinbox.db.SMTAppInboxDatabaseService
import com.pritanor.android.smartechappinbox.utility.SMTInboxMessageStatus
import com.pritanor.android.utility.SMTCommonUtility
import java.lang.ref.WeakReference

/**
 * The constructor is private, so instances come only from getInstance.
 */
class SMTAppInboxEventRecorder private constructor(val context: Context) {
    private val mLogTag = javaClass.simpleName
    /**
     * Stays null until setMessageBroker is called; while it is null, events are dropped silently.
     */
    private var messageBroker: IMessageBroker? = null

    companion object {
        @Volatile
        private var recorderInstance: SMTAppInboxEventRecorder? = null

        private fun buildInstance(context: Context) = SMTAppInboxEventRecorder(context)

        /**
         * Double-checked locking over the volatile field builds one instance. Only the first
         * caller's context is kept, and later contexts are ignored.
         */
        fun getInstance(context: Context): SMTAppInboxEventRecorder {
            return recorderInstance ?: synchronized(SMTAppInboxEventRecorder::class.java) {
                recorderInstance ?: buildInstance(context).also { recorderInstance = it }
            }
        }
    }

    /**
     * Every event path ends here. It publishes only if the inbox reports events enabled, and any
     * exception is logged and swallowed.
     */
    private fun recordInboxEventInternal(eventRecorderModel: SMTEventRecorderModel) {
        try {
            val inboxInstance = SmartechAppInbox.getInstance(WeakReference(context))
            if (inboxInstance.isAppInboxEventEnabled()) {
                messageBroker?.publishEvent(
                    SMTModuleEventConstants.SMTMODULE_RECORD_EVENT.name, eventRecorderModel
                )
            } else {
                SMTLogger.i(mLogTag, "value of event "+inboxInstance.isAppInboxEventEnabled())
            }

        } catch (ex: Throwable) {
            SMTLogger.printStackTrace(ex)
        }
    }

    fun recordInboxEvent(eventRecorderModel: SMTEventRecorderModel) {
        recordInboxEventInternal(eventRecorderModel)
    }

    /**
     * Runs in this order: persist the new status, update attribution from the URL, then publish
     * the event.
     */
    fun recordInboxEvent(trid: String, actionURL: String?, messageStatus: Int) {
        try {
            SMTAppInboxDatabaseService.getInstance(WeakReference(context))
                .updateInboxMessageStatus(trid, messageStatus)
            Log.w("Inbox",trid + " recordInboxEvent: "+messageStatus)
            // Event id recorded for each inbox message status
            val eventID = when (messageStatus) {
                SMTInboxMessageStatus.DELIVERED.value -> 44
                SMTInboxMessageStatus.READ.value -> 46
                SMTInboxMessageStatus.VIEWED.value -> 45
                SMTInboxMessageStatus.DELETED.value -> 47
                else -> 44
            }

            // Attribution is updated only when a URL is given.
            if (actionURL != null) {
                SMTCommonUtility.updateAttributionParams(context, actionURL)
            }

            val payloadHashMap = hashMapOf<String, String>()
            payloadHashMap.put("trid", trid)
            // Only the READ case (46) carries the click link, sent as an empty string when
            // actionURL is null.
            if (eventID == 46) {
                payloadHashMap.put("inboxClickLink", actionURL ?: "")
            }

            val eventRecorderModel = SMTEventRecorderModel(
                eventID, SMTEventId.getEventName(eventID), payloadHashMap, "system"
            )

            recordInboxEventInternal(eventRecorderModel)
        } catch (ex: Throwable) {
            SMTLogger.printStackTrace(ex)
        }
    }

    /**
     * Must be called before events can reach the broker.
     */
    fun setMessageBroker(broker: IMessageBroker) {
        messageBroker = broker
    }

}
