/*
 * Holds the two dialogs opened from the workspace chat. ModelSettingsDialog reads the model
 * catalog and board options and writes each chip tap straight into the MutableState selections
 * owned by the chat screen. That screen derives selectedModel from those states and passes it back
 * on the next composition. Saving is left to the onSave callback. WorkspaceInfoDialog only reads a
 * WorkspaceContextSummary. Both dialogs use SectionTitle headers and a height-capped vertical
 * scroll.
 */
package dev.zalsaza.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import dev.zalsaza.mobile.R
import dev.zalsaza.mobile.data.HttpZalsaZaGateway
import dev.zalsaza.mobile.model.KanbanBoard
import dev.zalsaza.mobile.model.KnownEfforts
import dev.zalsaza.mobile.model.KnownExecutors
import dev.zalsaza.mobile.model.KnownPresets
import dev.zalsaza.mobile.model.ModelOption
import dev.zalsaza.mobile.model.PermissionPolicies
import dev.zalsaza.mobile.model.WorkspaceContextSummary

/** Models listed before "more models" is tapped. */
private const val MODELS_SHOWN = 6

/**
 * Executor, model (searchable, sorted by name then id), effort, permission, agent and preset of the
 * chat. Every chip writes straight to the chat's selections; saving sends them to the workspace.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ModelSettingsDialog(
    board: KanbanBoard,
    gateway: HttpZalsaZaGateway,
    catalogByExecutor: Map<String, List<ModelOption>>,
    selectedModel: ModelOption?,
    selectedExecutor: MutableState<String>,
    selectedProvider: MutableState<String>,
    selectedModelId: MutableState<String?>,
    selectedReasoningId: MutableState<String?>,
    selectedAgentId: MutableState<String?>,
    selectedPermission: MutableState<String?>,
    selectedPreset: MutableState<String>,
    onDismiss: () -> Unit,
    onSave: () -> Unit,
) {
    // Remembered only while the dialog is composed, so the search text starts fresh each time the
    // dialog opens.
    val query = remember { ModelSearchQueryInitializer() }
    // Starts false, so each opening lists at most MODELS_SHOWN (6) models until "more models" is
    // tapped.
    val showAllModels = remember { mutableStateOf(false) }
    // Seeded with the known presets so chips show at once, before the gateway answers.
    val presets = remember { mutableStateOf(KnownPresets.forExecutor(selectedExecutor.value)) }
    // Keyed on the executor value, so switching executor cancels any running load and fetches that
    // executor's presets. An empty result falls back to the known list again.
    LaunchedEffect(selectedExecutor.value) {
        presets.value = loadExecutorPresets(gateway, selectedExecutor).ifEmpty { KnownPresets.forExecutor(selectedExecutor.value) }
    }
    // Known executors come first, then the board's executors uppercased. distinct() compares
    // case-sensitively, so the uppercasing is what lets a board entry spelled in lower case
    // collapse into an existing upper-case name. The first occurrence keeps its place.
    val executors = (KnownExecutors.ALL.map { it.first } + board.executorOptions.map { it.executor.uppercase() }).distinct()
    // A blank query keeps every model. Otherwise a model stays when its name or id contains the
    // query, ignoring case. For example, "son" keeps a model named "Sonnet". The result is sorted
    // by the name key, then the id key.
    val models = catalogByExecutor[selectedExecutor.value].orEmpty()
        .filter { query.value.isBlank() || it.name.contains(query.value, true) || it.id.contains(query.value, true) }
        .sortedWith(compareBy(ModelNameSortKey, ModelIdSortKey))
    // With no selected model, or one without reasoning options, the executor's known efforts are
    // offered instead.
    val efforts = selectedModel?.reasoningOptions.orEmpty().ifEmpty { KnownEfforts.forExecutor(selectedExecutor.value) }
    // Matches the board executor case-insensitively. With no match the list is empty, and the "no
    // agents" text appears below.
    val agents = board.executorOptions.firstOrNull { it.executor.equals(selectedExecutor.value, true) }?.agents.orEmpty()

    // A set width: a full-width search field in a window sized by its content never settles.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.fillMaxWidth(0.92f),
        properties = DialogProperties(usePlatformDefaultWidth = false),
        containerColor = Surface,
        title = {
            Column {
                Text(stringResource(R.string.chat_model_title), color = Color.White)
                Text(stringResource(R.string.chat_model_subtitle), color = Muted, style = MaterialTheme.typography.bodySmall)
            }
        },
        text = {
            Column(
                Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Executor chips write to selectedExecutor. That change re-runs the preset effect
                // above and re-filters models, efforts and agents on recomposition.
                SectionTitle(R.string.chat_section_cli)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    WorkspaceChatExecutorChips(executors, catalogByExecutor, selectedExecutor)
                }

                SectionTitle(R.string.chat_section_model)
                // Each keystroke updates query, and the model list is filtered again in the same
                // composition.
                OutlinedTextField(
                    value = query.value,
                    onValueChange = { query.value = it },
                    label = { Text(stringResource(R.string.chat_search_models)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The default row is highlighted exactly when no model id is chosen.
                ModelRow(
                    stringResource(R.string.chat_model_desktop_default),
                    stringResource(R.string.chat_model_desktop_hint),
                    selectedModelId.value == null,
                ) {
                    // Clearing both the id and the provider sends the chat back to the server's
                    // default model.
                    selectedModelId.value = null
                    selectedProvider.value = ""
                }
                // Only a message; the default row above stays selectable.
                if (models.isEmpty()) Text(stringResource(R.string.chat_no_models), color = Muted)
                // Example: with 10 matches, 6 rows show plus the "more" button; after the tap all
                // 10 show. showAllModels is not reset when the query changes.
                models.take(if (showAllModels.value) models.size else MODELS_SHOWN).forEach { model ->
                    ModelRow(
                        model.name,
                        model.provider?.let { stringResource(R.string.misc_provider_model, it, model.id) } ?: model.id,
                        model == selectedModel,
                    ) {
                        // A model without a provider stores an empty provider rather than null.
                        selectedModelId.value = model.id
                        selectedProvider.value = model.provider.orEmpty()
                    }
                }
                // The button appears only while collapsed and only when there is something hidden,
                // so with exactly 6 matches it never shows.
                if (!showAllModels.value && models.size > MODELS_SHOWN) {
                    TextButton(onClick = { showAllModels.value = true }) {
                        Text(stringResource(R.string.chat_more_models), color = Accent)
                    }
                }

                SectionTitle(R.string.chat_section_effort)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Efforts and permissions toggle: tapping the active chip sets the selection
                    // back to null, meaning the server default.
                    efforts.forEach { effort ->
                        FilterChip(effort.label, selectedReasoningId.value == effort.id) {
                            selectedReasoningId.value = if (selectedReasoningId.value == effort.id) null else effort.id
                        }
                    }
                }

                SectionTitle(R.string.chat_section_permissions)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Only AUTO and SUPERVISED have their own labels; every other policy in ALL
                    // gets the plan label.
                    PermissionPolicies.ALL.forEach { policy ->
                        val label = when (policy) {
                            PermissionPolicies.AUTO -> R.string.chat_perm_auto
                            PermissionPolicies.SUPERVISED -> R.string.chat_perm_supervised
                            else -> R.string.chat_perm_plan
                        }
                        FilterChip(stringResource(label), selectedPermission.value == policy) {
                            selectedPermission.value = if (selectedPermission.value == policy) null else policy
                        }
                    }
                }

                SectionTitle(R.string.chat_section_agents)
                // Agent chips appear only when the matching executor option lists agents.
                if (agents.isEmpty()) {
                    Text(stringResource(R.string.chat_no_agents), color = Muted)
                } else {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        AgentFilterChips(selectedAgentId, agents)
                    }
                }

                SectionTitle(R.string.chat_section_presets)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Unlike effort and permission, a preset chip only selects and never clears,
                    // so selectedPreset always holds some preset.
                    presets.value.forEach { preset ->
                        FilterChip(KnownPresets.label(preset), selectedPreset.value == preset) { selectedPreset.value = preset }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onSave) { Text(stringResource(R.string.common_done), color = Accent) }
        },
        dismissButton = {
            Row {
                // The Clear handler is built from the model, effort, permission, agent and preset
                // states; the executor and provider states are not passed to it.
                TextButton(
                    onClick = ResetSelectionsAction(selectedModelId, selectedReasoningId, selectedPermission, selectedAgentId, selectedPreset),
                ) { Text(stringResource(R.string.common_clear), color = Muted) }
                // Cancel only closes the dialog. The chips have already written their choices into
                // the shared states, and those choices stay.
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel), color = Muted) }
            }
        },
    )
}

/** Branch, sessions, executions, repositories and notes of the workspace. */
@Composable
internal fun WorkspaceInfoDialog(workspaceContext: WorkspaceContextSummary?, onDismiss: () -> Unit) {
    // A read-only summary; the only action is Close, which calls onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Surface,
        title = { Text(stringResource(R.string.info_title), color = Color.White) },
        text = {
            Column(
                Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // With no context, only the "no context" message shows; return@Column leaves the
                // Column content early, so no section is drawn.
                if (workspaceContext == null) {
                    Text(stringResource(R.string.info_no_context), color = Muted)
                    return@Column
                }
                SectionTitle(R.string.info_branch)
                Text(workspaceContext.branch, color = Color.White)
                // One line per repository, in the form "name → target branch".
                workspaceContext.repositories.forEach { repo ->
                    Text(stringResource(R.string.info_git_line, "${repo.displayName} → ${repo.targetBranch}"), color = Muted)
                }

                SectionTitle(R.string.info_sessions)
                // The heading always shows; an empty session list gets a placeholder line.
                if (workspaceContext.sessions.isEmpty()) Text(stringResource(R.string.chat_no_sessions), color = Muted)
                // Each session takes two lines: its name, or a fallback when null, then its
                // executor's label, or "no agent".
                workspaceContext.sessions.forEach { session ->
                    Text(session.name ?: stringResource(R.string.chat_session_fallback), color = Color.White)
                    Text(
                        session.executor?.let { stringResource(R.string.info_agent_line, KnownExecutors.label(it)) }
                            ?: stringResource(R.string.info_no_agent),
                        color = Muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                // Unlike sessions, the executions heading is skipped entirely when there are none.
                if (workspaceContext.executions.isNotEmpty()) {
                    SectionTitle(R.string.info_executions)
                    workspaceContext.executions.forEach { execution ->
                        Text(
                            stringResource(R.string.info_execution_line, "${execution.runReason} · ${execution.status}"),
                            color = Color.White,
                        )
                    }
                }

                // Notes show only when present and not blank.
                workspaceContext.notes?.takeIf { it.isNotBlank() }?.let { notes ->
                    SectionTitle(R.string.info_notes)
                    Text(notes, color = Color.White)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_close), color = Accent) }
        },
    )
}

/**
 * Takes a string resource id, not text.
 */
@Composable
private fun SectionTitle(title: Int) {
    Text(stringResource(title), color = Accent, fontWeight = FontWeight.SemiBold)
}

/** A model choice: the name, a muted detail line, the accent tint when selected. */
@Composable
private fun ModelRow(name: String, detail: String, selected: Boolean, onClick: () -> Unit) {
    // clickable comes before padding, so the whole padded row is tappable; a selected row gets an
    // 18% accent tint.
    Column(
        Modifier
            .fillMaxWidth()
            .background(if (selected) Accent.copy(alpha = 0.18f) else Color.Transparent, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(8.dp),
    ) {
        Text(name, color = Color.White)
        Text(detail, color = Muted, style = MaterialTheme.typography.bodySmall)
    }
}
