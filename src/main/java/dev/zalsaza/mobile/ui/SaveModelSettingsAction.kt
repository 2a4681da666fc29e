/*
 * Closes the model settings dialog, saves the current chat configuration through
 * saveConfigToServer and then bumps the refresh trigger. The class is a plain function value that
 * holds references to the shared Compose states, so it reads their values when invoked, not when
 * built. Failures from the save reach the UI only through the error state that is passed along.
 */
package dev.zalsaza.mobile.ui

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import dev.zalsaza.mobile.model.CloudAccount
import dev.zalsaza.mobile.model.ConnectionProfile
import dev.zalsaza.mobile.model.ModelOption
import dev.zalsaza.mobile.model.WorkspaceSummary

import kotlinx.coroutines.CoroutineScope

/**
 * selectedModel is the one input captured as a fixed value, so the caller must rebuild this action
 * when the chosen model changes.
 */
internal class SaveModelSettingsAction(
    private val showModelSettingsDialog: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val connectionProfile: ConnectionProfile,
    private val account: CloudAccount,
    private val context: Context,
    private val workspace: WorkspaceSummary,
    private val selectedExecutor: MutableState<String>,
    private val selectedModel: ModelOption?,
    private val selectedProvider: MutableState<String>,
    private val selectedModelId: MutableState<String?>,
    private val selectedReasoningId: MutableState<String?>,
    private val selectedAgentId: MutableState<String?>,
    private val selectedPermission: MutableState<String?>,
    private val selectedPreset: MutableState<String>,
    private val lastConfigSave: MutableState<String>,
    private val error: MutableState<String>,
    private val refreshTrigger: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // The dialog is hidden before the save is started, and the save call never receives this
        // state, so the dialog stays closed whatever the save's outcome.
        showModelSettingsDialog.value = false
        // The refresh is requested here, right after the save call, from this one place.
        saveConfigToServer(
            scope = scope,
            connectionProfile = connectionProfile,
            account = account,
            context = context,
            workspace = workspace,
            selectedExecutor = selectedExecutor,
            selectedModel = selectedModel,
            selectedProvider = selectedProvider,
            selectedModelId = selectedModelId,
            selectedReasoningId = selectedReasoningId,
            selectedAgentId = selectedAgentId,
            selectedPermission = selectedPermission,
            selectedPreset = selectedPreset,
            lastConfigSave = lastConfigSave,
            error = error,
        )
        // Incrementing the int state lets observers keyed on refreshTrigger reload after the save
        // request.
        refresh(refreshTrigger)
    }
}
