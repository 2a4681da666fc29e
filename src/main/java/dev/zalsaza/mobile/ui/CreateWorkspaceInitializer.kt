/*
 * Supplies a new Compose boolean state that starts as false on every call.
 */
package dev.zalsaza.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object CreateWorkspaceInitializer : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
