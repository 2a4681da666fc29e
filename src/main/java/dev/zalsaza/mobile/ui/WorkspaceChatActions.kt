package dev.zalsaza.mobile.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import dev.zalsaza.mobile.R
import dev.zalsaza.mobile.data.saveChatConfig
import dev.zalsaza.mobile.model.ChatEvent
import dev.zalsaza.mobile.model.CloudAccount
import dev.zalsaza.mobile.model.ConnectionProfile
import dev.zalsaza.mobile.model.ModelOption
import dev.zalsaza.mobile.model.WorkspaceSummary
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** How long a sent message waits for the agent's answer before the composer is freed. */
internal const val REPLY_WAIT_MS = 90_000L

/**
 * Waits until the chat shows an event that was not there when the wait began and is not the
 * user's own, or until a newer wait starts, or the time runs out.
 */
internal suspend fun awaitReply(
    messages: MutableState<List<ChatEvent>>,
    waitBaseline: MutableState<Set<String>>,
    waitGeneration: MutableIntState,
) {
    // Bumping the generation first makes any earlier wait see a newer generation and return, so
    // only the latest wait keeps blocking.
    waitGeneration.intValue += 1
    val generation = waitGeneration.intValue
    // Everything already shown counts as seen, including the pending entry of the message just
    // sent.
    waitBaseline.value = messages.value.map { it.id }.toSet()
    // On timeout this returns null and does not throw, so the caller goes on either way after at
    // most 90 s.
    withTimeoutOrNull(REPLY_WAIT_MS) {
        // The flow re-checks whenever the messages or the generation change. "Você" is the author
        // of the user's own entries.
        snapshotFlow { messages.value to waitGeneration.intValue }.first { (events, current) ->
            current != generation || events.any { it.id !in waitBaseline.value && it.author != "Você" }
        }
    }
}

/** Saves the chosen chat settings on the workspace; the time of the last save, or the error, is shown. */
internal fun saveConfigToServer(
    scope: CoroutineScope,
    connectionProfile: ConnectionProfile,
    account: CloudAccount,
    context: Context,
    workspace: WorkspaceSummary,
    selectedExecutor: MutableState<String>,
    selectedModel: ModelOption?,
    selectedProvider: MutableState<String>,
    selectedModelId: MutableState<String?>,
    selectedReasoningId: MutableState<String?>,
    selectedAgentId: MutableState<String?>,
    selectedPermission: MutableState<String?>,
    selectedPreset: MutableState<String>,
    lastConfigSave: MutableState<String>,
    error: MutableState<String>,
) {
    val gateway = gatewayFor(connectionProfile, account, context)
    scope.launch {
        gateway.saveChatConfig(
            workspaceId = workspace.id,
            executor = selectedExecutor.value,
            modelId = qualifiedModelId(selectedModel, selectedProvider, selectedModelId),
            reasoningId = selectedReasoningId.value,
            agentId = selectedAgentId.value,
            permissionPolicy = selectedPermission.value,
            preset = selectedPreset.value,
        ).onSuccess {
            // The local time in short form, replaced on each successful save.
            lastConfigSave.value = context.getString(
                R.string.chat_saved_at,
                DateFormat.getTimeInstance(DateFormat.SHORT).format(Date()),
            )
            // A success clears any earlier error.
            error.value = ""
        }.onFailure {
            // When the failure has no message, the generic text from resources is shown.
            error.value = it.message ?: context.getString(R.string.chat_save_failed)
        }
    }
}
