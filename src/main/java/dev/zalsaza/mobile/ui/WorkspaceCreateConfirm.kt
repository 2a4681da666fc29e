/*
 * Serves as the confirm callback for creating a workspace. When it is invoked, it reads the
 * current value of every bound state and passes a single WorkspaceCreateOptions to onConfirm. The
 * states are read at call time, not at construction, so edits made after the object is created are
 * included.
 */
package dev.zalsaza.mobile.ui

import androidx.compose.runtime.MutableState
import dev.zalsaza.mobile.model.WorkspaceCreateOptions

internal class WorkspaceCreateConfirm(
    private val onConfirm: (WorkspaceCreateOptions) -> Unit,
    private val executorState: MutableState<String>,
    private val modelIdState: MutableState<String>,
    private val promptState: MutableState<String>,
    private val pipelineIdState: MutableState<String?>,
    private val stageIdsState: MutableState<Set<String>>,
    private val prePromptState: MutableState<String>,
    private val postPromptState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Prompt texts are trimmed, and blank ones become null, so a prompt of only spaces is sent
        // as null. Selected stage ids are copied from the set into a list.
        onConfirm(
            WorkspaceCreateOptions(
                executor = readSelectedExecutor(executorState),
                modelId = readSelectedModelId(modelIdState),
                prompt = readPrompt(promptState).trim().ifEmpty { null },
                pipelineId = readSelectedPipelineId(pipelineIdState),
                pipelineStageIds = readSelectedStageIds(stageIdsState).toList(),
                prePrompt = readPrePrompt(prePromptState).trim().ifEmpty { null },
                postPrompt = readPostPrompt(postPromptState).trim().ifEmpty { null },
            ),
        )
    }
}
