/*
 * Supplies a new observable state for the terminal target kind, starting at APP_DESKTOP on every
 * call.
 */
package dev.zalsaza.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import dev.zalsaza.mobile.model.TerminalTargetKind

internal object ConsoleScreenTarget : () -> MutableState<TerminalTargetKind> {
    override fun invoke(): MutableState<TerminalTargetKind> =
        mutableStateOf(TerminalTargetKind.APP_DESKTOP)
}
