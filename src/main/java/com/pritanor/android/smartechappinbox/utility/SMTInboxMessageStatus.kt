/*
 * Maps message statuses between the ints stored in the inbox table and the text that a message
 * carries.
 */
package com.pritanor.android.smartechappinbox.utility

/** A message's status, in order; [text] is the status as a message carries it. */
enum class SMTInboxMessageStatus(val value: Int, val text: String) {
    DELIVERED(1, "delivered"),
    VIEWED(2, "viewed"),
    READ(3, "clicked"),
    DELETED(4, "deleted")
}
