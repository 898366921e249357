/*
 * Gives the int that the inbox table's type column holds for inbox messages.
 */
package com.pritanor.android.smartechappinbox.utility

enum class SMTInboxMessageType(val value: Int) {
    INBOX_MESSAGE(1)
}
