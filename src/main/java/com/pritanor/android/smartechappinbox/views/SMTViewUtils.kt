/*
 * Shows and hides a blocking progress dialog. The caller keeps the dialog that showProgress
 * returns and passes it to dismissProgress.
 */
package com.pritanor.android.smartechappinbox.views

import android.content.Context
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog

object SMTViewUtils {
    /** Shows a dialog with a spinner and the message, which the user cannot cancel. */
    fun showProgress(context: Context, message: String): AlertDialog =
        AlertDialog.Builder(context)
            .setMessage(message)
            .setView(ProgressBar(context))
            .setCancelable(false)
            .show()

    fun dismissProgress(dialog: AlertDialog?) {
        // A null dialog is ignored, so dismissing before one was shown does nothing.
        dialog?.dismiss()
    }
}
