// Stand-in for the core SDK (not part of this module): the host implements it and hands it to
// SMTAppInboxEventRecorder.setMessageBroker.
package com.pritanor.android.module

import com.pritanor.android.event.SMTEventRecorderModel

interface IMessageBroker {
    fun publishEvent(eventName: String, eventRecorderModel: SMTEventRecorderModel)
}
