// Stand-in for the core SDK (not part of this module): keeps a clicked URL's attribution, its query
// parameters, in the shared preferences "smt_attribution" for a later call to read.
package com.pritanor.android.utility

import android.content.Context
import android.net.Uri

object SMTCommonUtility {
    fun updateAttributionParams(context: Context, url: String) {
        val uri = Uri.parse(url)
        if (!uri.isHierarchical) return
        val editor = context.getSharedPreferences("smt_attribution", Context.MODE_PRIVATE).edit()
        for (name in uri.queryParameterNames) {
            editor.putString(name, uri.getQueryParameter(name))
        }
        editor.apply()
    }
}
