package dev.zalsaza.mobile.ui

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Flag simples que indica se o chat está aberto.
 */
internal object ChatFocus {
    /**
     * Starts false; being a StateFlow, collectors receive only distinct changes to the flag.
     */
    val isOpen = MutableStateFlow(false)
}
