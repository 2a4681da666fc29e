/*
 * Each call creates a new, independent state holder starting at section index 0.
 */
package dev.zalsaza.mobile.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

internal object SelectedSectionInitializer : () -> MutableIntState {
    override fun invoke(): MutableIntState = mutableIntStateOf(0)
}
