// Stand-in for the core SDK (not part of this module): logs to android.util.Log.
package com.pritanor.android.logger

import android.util.Log

object SMTLogger {
    fun i(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun printStackTrace(throwable: Throwable) {
        Log.e("SMTLogger", throwable.message, throwable)
    }
}
