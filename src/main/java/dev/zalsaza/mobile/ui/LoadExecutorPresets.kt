package dev.zalsaza.mobile.ui

import androidx.compose.runtime.MutableState

import dev.zalsaza.mobile.data.HttpZalsaZaGateway

/** Presets for the currently selected executor; empty when the request fails. */
internal suspend fun loadExecutorPresets(
    gateway: HttpZalsaZaGateway,
    selectedExecutor: MutableState<String>,
): List<String> {
    // The executor is read at call time, so presets follow the current selection.
    val executor = readSelectedExecutor(selectedExecutor)
    // On failure the list is empty rather than an error.
    return gateway.getExecutorPresets(executor).getOrDefault(emptyList())
}
