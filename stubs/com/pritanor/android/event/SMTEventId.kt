// Stand-in for the core SDK (not part of this module): names of the inbox event ids.
package com.pritanor.android.event

object SMTEventId {
    private val names = mapOf(
        44 to "inbox_message_delivered",
        45 to "inbox_message_viewed",
        46 to "inbox_message_clicked",
        47 to "inbox_message_deleted"
    )

    fun getEventName(eventId: Int): String = names[eventId] ?: "event_$eventId"
}
