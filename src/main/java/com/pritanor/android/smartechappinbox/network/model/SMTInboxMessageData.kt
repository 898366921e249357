/*
 * Carries one inbox message between components. SMTPayload holds the fields and is Serializable.
 * SMTInboxMessageData makes a message Parcelable by writing the whole payload as a single
 * serialized value, which is what lets intents and broadcasts carry a message as an extra.
 */
package com.pritanor.android.smartechappinbox.network.model

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

/**
 * One inbox message. trid starts as the stored trid, which tridOriginal keeps for recording events;
 * status is a status's text (SMTInboxMessageStatus.text). A message with an audioUrl is an audio
 * message.
 */
data class SMTPayload(
    var trid: String,
    val title: String?,
    val body: String?,
    val category: String?,
    val audioUrl: String?,
    var status: String?,
    val tridOriginal: String = trid
) : Serializable

class SMTInboxMessageData(val smtPayload: SMTPayload) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // createFromParcel reads the payload back with readSerializable, so the write and the read
        // must stay symmetric.
        dest.writeSerializable(smtPayload)
    }

    override fun describeContents() = 0

    /**
     * Parcelable looks for a static CREATOR field, which a companion object given that name
     * provides.
     */
    companion object CREATOR : Parcelable.Creator<SMTInboxMessageData> {
        override fun createFromParcel(source: Parcel) =
            SMTInboxMessageData(source.readSerializable() as SMTPayload)

        override fun newArray(size: Int) = arrayOfNulls<SMTInboxMessageData>(size)
    }
}
