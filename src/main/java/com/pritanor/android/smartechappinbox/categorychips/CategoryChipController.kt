/*
 * Turns a category list into Material chips in the view's chip group, one chip per category, in
 * list order.
 */
package com.pritanor.android.smartechappinbox.categorychips

import android.app.Activity
import android.view.View
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.pritanor.android.smartechappinbox.R
import com.pritanor.android.smartechappinbox.network.model.SMTInboxCategory

object CategoryChipController {
    /** Adds a chip for each category to the view's chip group. */
    fun initCategory(activity: Activity, view: View, categoryList: ArrayList<SMTInboxCategory>) {
        val chipGroup = view.findViewById<ChipGroup>(R.id.chipGroup)
        // Chips are appended to whatever the group already holds, and a chip carries only the
        // category's name, not its isSelected flag.
        for (category in categoryList) {
            chipGroup.addView(Chip(activity).apply { text = category.name })
        }
    }
}
