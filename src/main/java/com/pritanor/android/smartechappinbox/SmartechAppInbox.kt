/*
 * Reads the module's settings from app-private shared preferences. Each getInstance call builds a
 * new object around the application context, so nothing is cached between calls.
 */
package com.pritanor.android.smartechappinbox

import android.content.Context
import java.lang.ref.WeakReference

/**
 * The module's settings. Inbox events are published unless a host stores false under
 * [KEY_EVENT_ENABLED] in the shared preferences [PREFERENCES].
 */
class SmartechAppInbox private constructor(context: Context) {
    /**
     * A host turns events off by writing false under this same file name and key.
     */
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    companion object {
        const val PREFERENCES = "smt_app_inbox"
        const val KEY_EVENT_ENABLED = "appInboxEventEnabled"

        // Precondition: the reference must still hold a context, because a cleared one fails at
        // the non-null assertion before any preferences are read.
        fun getInstance(context: WeakReference<Context>): SmartechAppInbox =
            SmartechAppInbox(context.get()!!.applicationContext)
    }

    fun isAppInboxEventEnabled(): Boolean = preferences.getBoolean(KEY_EVENT_ENABLED, true)
}
