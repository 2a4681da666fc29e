/*
 * Resets every chat selection to its unset state: model, reasoning, permission and agent become
 * null, and the preset returns to "DEFAULT".
 */
package dev.zalsaza.mobile.ui

import androidx.compose.runtime.MutableState

internal class ResetSelectionsAction(
    private val selectedModelId: MutableState<String?>,
    private val selectedReasoningId: MutableState<String?>,
    private val selectedPermission: MutableState<String?>,
    private val selectedAgentId: MutableState<String?>,
    private val selectedPreset: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedModelId.value = null
        selectedReasoningId.value = null
        selectedPermission.value = null
        selectedAgentId.value = null
        // The preset state is non-nullable, so it gets a literal default instead of null.
        selectedPreset.value = "DEFAULT"
    }
}
