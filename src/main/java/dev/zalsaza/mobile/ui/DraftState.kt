package dev.zalsaza.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Initial state for the composer's draft text. */
internal object DraftState : () -> MutableState<String> {
    /**
     * Each call creates a fresh empty state; instances are never shared.
     */
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
