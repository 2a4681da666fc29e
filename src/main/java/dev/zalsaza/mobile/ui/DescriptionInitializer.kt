/*
 * Supplies a new Compose string state that starts empty on every call.
 */
package dev.zalsaza.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object DescriptionInitializer : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
