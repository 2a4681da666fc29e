/*
 * Provides named one-line getters and setters over Compose state holders, so screens can pass the
 * holders around and touch them through calls named after each piece of state. Writing through a
 * setter changes the holder's value, which recomposes whatever reads it. qualifiedModelId is the
 * one helper that derives a value: it merges a chosen model, a provider and a typed id into the id
 * format the executor takes.
 */
package dev.zalsaza.mobile.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import dev.zalsaza.mobile.model.ChatAttachment
import dev.zalsaza.mobile.model.ModelOption

// Reads and writes of the screens' state holders, named after the state they touch.

internal fun readSelectedAgentId(state: MutableState<String?>): String? = state.value
internal fun setSelectedAgentId(state: MutableState<String?>, agentId: String?) { state.value = agentId }
/**
 * Returns a callback that clears the filter when invoked; calling clearAgentFilter itself does not
 * clear anything.
 */
internal fun clearAgentFilter(state: MutableState<String?>): () -> Unit = { state.value = null }

internal fun readAttachments(state: MutableState<List<ChatAttachment>>): List<ChatAttachment> = state.value
internal fun setAttachments(state: MutableState<List<ChatAttachment>>, attachments: List<ChatAttachment>) { state.value = attachments }
internal fun readDraft(state: MutableState<String>): String = state.value
internal fun setDraft(state: MutableState<String>, draft: String) { state.value = draft }
internal fun setError(state: MutableState<String?>, error: String?) { state.value = error }
internal fun setChatError(state: MutableState<String?>, error: String?) { state.value = error }
internal fun setShowInfoDialog(state: MutableState<Boolean>, show: Boolean) { state.value = show }

internal fun readRefreshTrigger(state: MutableIntState): Int = state.intValue
internal fun setRefreshTrigger(state: MutableIntState, value: Int) { state.intValue = value }
/**
 * Bumps the counter so readers keyed on its value run again. At Int.MAX_VALUE the addition wraps
 * to Int.MIN_VALUE, which still differs from the previous value.
 */
internal fun refresh(state: MutableIntState) { state.intValue += 1 }

internal fun readSelectedExecutor(state: MutableState<String>): String = state.value
/** Blank means the executor's default model. */
internal fun readSelectedModelId(state: MutableState<String>): String? = state.value.ifBlank { null }
internal fun readPrompt(state: MutableState<String>): String = state.value
internal fun readPrePrompt(state: MutableState<String>): String = state.value
internal fun readPostPrompt(state: MutableState<String>): String = state.value
internal fun readSelectedPipelineId(state: MutableState<String?>): String? = state.value
internal fun readSelectedStageIds(state: MutableState<Set<String>>): Set<String> = state.value

internal fun createIssueDialogDescription(state: MutableState<String>): String = state.value
internal fun createIssueDialogStatusId(state: MutableState<String?>): String? = state.value
internal fun createIssueDialogPriority(state: MutableState<String?>): String? = state.value
internal fun createIssueDialogTagIds(state: MutableState<Set<String>>): Set<String> = state.value
internal fun createIssueDialogPipelineId(state: MutableState<String?>): String? = state.value
internal fun createIssueDialogStageIds(state: MutableState<Set<String>>): Set<String> = state.value
internal fun createIssueDialogCreateWorkspace(state: MutableState<Boolean>): Boolean = state.value
internal fun setCreateIssueDialogCreating(state: MutableState<Boolean>, creating: Boolean) { state.value = creating }
internal fun setCreateIssueDialogError(state: MutableState<String?>, error: String?) { state.value = error }

internal fun consoleScreenSelectedId(state: MutableState<String?>): String? = state.value
internal fun setConsoleScreenSelectedId(state: MutableState<String?>, id: String?) { state.value = id }
/**
 * Removes the handle stored under the session's id and closes it. If no handle is stored, remove
 * returns null and close is skipped.
 */
internal fun consoleScreenDisconnectSession(handles: MutableMap<String?, TerminalSessionHandle?>, session: TermSession) {
    handles.remove(session.id)?.close()
}

/**
 * The model id as the executor expects it: "provider/model" when a provider is chosen and the id
 * does not already name one; null for the executor's default.
 */
internal fun qualifiedModelId(
    selectedModel: ModelOption?,
    selectedProvider: MutableState<String>,
    selectedModelId: MutableState<String?>,
): String? {
    // Precedence is the chosen model's id first, used as is even if blank, then the typed id when
    // it is non-blank, and otherwise null.
    val modelId = selectedModel?.id ?: selectedModelId.value?.takeIf { it.isNotBlank() } ?: return null
    // A provider in state wins; if it is blank, the chosen model's provider is used, or an empty
    // string.
    val provider = selectedProvider.value.ifBlank { selectedModel?.provider.orEmpty() }
    // With provider "p" and id "m" the result is "p/m". An id "x/m" is returned unchanged, and a
    // blank provider returns the bare id.
    return if (provider.isBlank() || modelId.contains('/')) modelId else "$provider/$modelId"
}
