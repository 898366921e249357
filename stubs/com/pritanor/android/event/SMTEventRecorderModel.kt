// Stand-in for the core SDK (not part of this module): one event as the core records it.
package com.pritanor.android.event

data class SMTEventRecorderModel(
    val eventId: Int,
    val eventName: String,
    val payload: HashMap<String, String>,
    val source: String
)
