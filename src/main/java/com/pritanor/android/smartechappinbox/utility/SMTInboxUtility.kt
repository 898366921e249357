/*
 * Converts message statuses between their stored ints and their text, both looked up in
 * SMTInboxMessageStatus.
 */
package com.pritanor.android.smartechappinbox.utility

object SMTInboxUtility {
    /** An unknown or missing status is 0, below DELIVERED. */
    fun getIntInboxStatusFromString(status: String?): Int =
        SMTInboxMessageStatus.values().firstOrNull { it.text == status }?.value ?: 0

    /**
     * An int that matches no status, for example 0 or 5, gives null.
     */
    fun getInboxStatusStringFromInt(status: Int): String? =
        SMTInboxMessageStatus.values().firstOrNull { it.value == status }?.text
}
