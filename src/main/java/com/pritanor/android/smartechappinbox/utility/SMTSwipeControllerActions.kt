/*
 * Receives the adapter position of a row that was swiped to the right.
 */
package com.pritanor.android.smartechappinbox.utility

abstract class SMTSwipeControllerActions {
    abstract fun onRightSwiped(position: Int)
}
