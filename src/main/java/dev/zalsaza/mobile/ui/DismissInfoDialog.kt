/*
 * An invocable handler that holds the dialog's visibility state and sets it false when called.
 */
package dev.zalsaza.mobile.ui

import androidx.compose.runtime.MutableState

/** Close the info dialog. */
internal class DismissInfoDialog(
    private val showInfoDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setShowInfoDialog(showInfoDialog, false)
    }
}
