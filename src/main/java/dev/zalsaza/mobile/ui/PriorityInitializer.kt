/*
 * Supplies a new nullable string state that starts as null on every call.
 */
package dev.zalsaza.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object PriorityInitializer : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> = mutableStateOf<String?>(null)
}
