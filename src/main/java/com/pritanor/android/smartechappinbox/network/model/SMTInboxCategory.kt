package com.pritanor.android.smartechappinbox.network.model

/** A category of the listed messages; the selected ones filter the list. */
data class SMTInboxCategory(val name: String, var isSelected: Boolean = false)
