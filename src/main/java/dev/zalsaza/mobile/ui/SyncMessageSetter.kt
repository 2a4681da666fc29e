/*
 * Callback that replaces the shared sync message string with the given message.
 */
package dev.zalsaza.mobile.ui

import androidx.compose.runtime.MutableState

internal class SyncMessageSetter(
    private val syncMessageState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(message: String) {
        syncMessageState.value = message
    }
}
