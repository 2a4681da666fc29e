/*
 * Sends a chat message with the current executor, model and policy selections to the workspace's
 * server, then reconciles the local message list. The caller is expected to have already shown a
 * placeholder event with id tempId. On success that placeholder is replaced by the events the
 * server returns. On failure it is removed, and the draft and attachments are restored so the user
 * can resend.
 */
package dev.zalsaza.mobile.ui

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import dev.zalsaza.mobile.R
import dev.zalsaza.mobile.data.HttpZalsaZaGateway
import dev.zalsaza.mobile.model.ChatAttachment
import dev.zalsaza.mobile.model.ChatEvent
import dev.zalsaza.mobile.model.ChatSendOptions
import dev.zalsaza.mobile.model.CloudAccount
import dev.zalsaza.mobile.model.ConnectionProfile
import dev.zalsaza.mobile.model.ModelOption
import dev.zalsaza.mobile.model.WorkspaceSummary

internal suspend fun sendWorkspaceChatMessage(
    connectionProfile: ConnectionProfile,
    account: CloudAccount,
    context: Context,
    workspace: WorkspaceSummary,
    message: String,
    currentAttachments: List<ChatAttachment>,
    sending: MutableState<Boolean>,
    selectedModel: ModelOption?,
    selectedProvider: MutableState<String>,
    selectedModelId: MutableState<String?>,
    selectedExecutor: MutableState<String>,
    selectedReasoningId: MutableState<String?>,
    selectedAgentId: MutableState<String?>,
    selectedPermission: MutableState<String?>,
    selectedPreset: MutableState<String>,
    messages: MutableState<List<ChatEvent>>,
    tempId: String,
    refreshTrigger: MutableIntState,
    waitBaseline: MutableState<Set<String>>,
    waitGeneration: MutableIntState,
    draft: MutableState<String>,
    attachments: MutableState<List<ChatAttachment>>,
    error: MutableState<String>,
) {
    // The flag stays true for the whole exchange, including the reply wait on success.
    sending.value = true
    // Resolves the model id from the chosen option, provider and explicit model id.
    val modelId = qualifiedModelId(selectedModel, selectedProvider, selectedModelId)
    // The profile's directToken takes priority, and the account's access token is used only when
    // it is null.
    val gateway = HttpZalsaZaGateway(
        connectionProfile,
        directToken = connectionProfile.directToken ?: account.accessToken,
        resources = context.resources,
    )
    // On success, the list drops the placeholder and appends the server events; distinctBy then
    // keeps the first event for each id, so events already listed win over duplicates.
    gateway.sendChatMessage(
        workspaceId = workspace.id,
        message = message,
        options = ChatSendOptions(
            executor = selectedExecutor.value,
            modelId = modelId,
            reasoningId = selectedReasoningId.value,
            agentId = selectedAgentId.value,
            permissionPolicy = selectedPermission.value,
            preset = selectedPreset.value,
            attachments = currentAttachments,
        ),
    ).onSuccess { sentEvents ->
        messages.value = (messages.value.filterNot { it.id == tempId } + sentEvents).distinctBy { it.id }
        refresh(refreshTrigger)
        // onSuccess is inline, so this suspending wait runs inside the send before sending is
        // cleared.
        awaitReply(messages, waitBaseline, waitGeneration)
    }.onFailure { err ->
        messages.value = messages.value.filterNot { it.id == tempId }
        draft.value = message
        attachments.value = currentAttachments
        // Falls back to a localized message when the exception has none.
        error.value = err.message ?: context.getString(R.string.chat_failed_send)
    }
    // Cleared after either result branch.
    sending.value = false
}
