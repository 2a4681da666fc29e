/*
 * Creates a new observable Compose state for a model search query, starting with no text.
 */
package dev.zalsaza.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal val ModelSearchQueryInitializer: () -> MutableState<String> = { mutableStateOf("") }
