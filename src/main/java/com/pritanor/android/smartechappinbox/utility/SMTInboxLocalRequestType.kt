/*
 * Tells the presenter whether a full reload or the next page is wanted.
 */
package com.pritanor.android.smartechappinbox.utility

enum class SMTInboxLocalRequestType {
    PULLTOREFRESH,
    PAGINATION
}
