/*
 * Builds the two card dialogs of the kanban board: one creates a new card, the other asks the
 * desktop to create a workspace for an existing card. Each keeps its form as remembered state and
 * locks dismissal and both buttons while its request runs. The new-card dialog checks title,
 * project and status itself, then hands the rest to createIssueDialogSubmit on a coroutine. The
 * workspace dialog sends its options through the kanban gateway and reports success through
 * onMessageChanged and onRequested, or shows a red error inside the dialog. Both share
 * PipelinePicker, which resets the chosen stages to the pipeline's defaults whenever the pipeline
 * changes.
 */
package dev.zalsaza.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import dev.zalsaza.mobile.R
import dev.zalsaza.mobile.data.requestWorkspace
import dev.zalsaza.mobile.model.CloudAccount
import dev.zalsaza.mobile.model.ComputeInstance
import dev.zalsaza.mobile.model.ConnectionTarget
import dev.zalsaza.mobile.model.CreatedIssue
import dev.zalsaza.mobile.model.IssuePriorities
import dev.zalsaza.mobile.model.IssueSummary
import dev.zalsaza.mobile.model.KanbanBoard
import dev.zalsaza.mobile.model.KnownExecutors
import dev.zalsaza.mobile.model.ProjectSummary
import dev.zalsaza.mobile.model.WorkspaceCreateOptions
import kotlinx.coroutines.launch

/**
 * The dialogs size themselves rather than take the platform's dialog width: with the platform
 * width, a text field's minimum width keeps the window from settling under Robolectric at 400dp.
 */
private val DialogWidth = DialogProperties(usePlatformDefaultWidth = false)
/**
 * Used together with DialogWidth by both dialogs to inset them 24dp on each side.
 */
private val DialogMargins = Modifier.padding(horizontal = 24.dp)

/** How many models the workspace dialog lists before "more models". */
private const val MODELS_SHOWN = 4

/**
 * The new card: title, description, project, status, priority, tags, pipeline with its stages and
 * the create-workspace toggle. A blank title or a missing status is refused here; the rest is
 * createIssueDialogSubmit's.
 */
@OptIn(ExperimentalLayoutApi::class)
@Suppress("LongMethod", "LongParameterList")
@Composable
internal fun NewCardDialog(
    board: KanbanBoard,
    initialProject: ProjectSummary,
    directInstance: ComputeInstance?,
    account: CloudAccount?,
    onDismiss: () -> Unit,
    onCreated: (CreatedIssue?, IssueSummary?, ProjectSummary?, Boolean) -> Unit,
    onMessageChanged: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Title, description, status, priority, pipeline and the workspace toggle start from their
    // initializers; tags and stages start as empty sets.
    val title = remember { TitleInitializer() }
    val description = remember { DescriptionInitializer() }
    // Only the first value comes from initialProject; a later change to that argument does not
    // move the selection.
    val projectId = remember { mutableStateOf(initialProject.id) }
    val statusId = remember { StatusIdInitializer() }
    val priority = remember { PriorityInitializer() }
    val tagIds = remember { mutableStateOf(emptySet<String>()) }
    val pipelineId = remember { SelectedPipelineIdInitializer() }
    val stageIds = remember { mutableStateOf(emptySet<String>()) }
    val createWorkspace = remember { CreateWorkspaceInitializer() }
    // Set on confirm through setCreateIssueDialogCreating and setCreateIssueDialogError, and
    // passed on so the submit can change them too.
    val isCreating = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Looked up again on each recomposition; it is null when the chosen id is not among the
    // board's projects, and confirm refuses that case.
    val project = board.projects.firstOrNull { it.id == projectId.value }
    // Only the chosen project's statuses that are not hidden are offered, and this same list goes
    // to the submit.
    val statuses = board.statuses.filter { it.projectId == projectId.value && !it.hidden }
    AlertDialog(
        onDismissRequest = { if (!isCreating.value) onDismiss() },
        modifier = DialogMargins,
        properties = DialogWidth,
        containerColor = Surface,
        title = { Text(stringResource(R.string.newcard_title), color = Color.White) },
        text = {
            Column(
                Modifier
                    .heightIn(max = 480.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Derives the profile from the same instance and token the screen uses; a CLOUD
                // target adds an extra note above the fields.
                if (profileForInstance(directInstance, account?.accessToken).target == ConnectionTarget.CLOUD) {
                    Text(stringResource(R.string.newcard_cloud_only), color = Muted, style = MaterialTheme.typography.bodySmall)
                }
                OutlinedTextField(
                    title.value,
                    { title.value = it },
                    label = { Text(stringResource(R.string.newcard_title_label)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    description.value,
                    { description.value = it },
                    label = { Text(stringResource(R.string.newcard_description_label)) },
                    minLines = 2,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The project chips appear only when there is a choice; with a single project,
                // initialProject's id stays.
                if (board.projects.size > 1) {
                    SectionLabel(stringResource(R.string.newcard_project))
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        board.projects.forEach { p ->
                            FilterChip(p.name, p.id == projectId.value) {
                                // Statuses and tags belong to a project, so a new project clears them.
                                projectId.value = p.id
                                // With the status back to null, confirm is refused until a status
                                // of the new project is picked.
                                statusId.value = null
                                tagIds.value = emptySet()
                            }
                        }
                    }
                }
                SectionLabel(stringResource(R.string.newcard_status))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    statuses.forEach { s -> FilterChip(s.name, s.id == statusId.value) { statusId.value = s.id } }
                }
                SectionLabel(stringResource(R.string.newcard_priority))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The none chip stands for a null priority; each entry of IssuePriorities.ALL
                    // gets its own chip, and exactly one chip is selected.
                    FilterChip(stringResource(R.string.newcard_priority_none), priority.value == null) { priority.value = null }
                    IssuePriorities.ALL.forEach { p ->
                        FilterChip(stringResource(IssuePriorities.labelRes(p)), priority.value == p) { priority.value = p }
                    }
                }
                // Tags are filtered by the chosen project, and the whole section is left out when
                // that project has none.
                val projectTags = board.tags.filter { it.projectId == projectId.value }
                if (projectTags.isNotEmpty()) {
                    SectionLabel(stringResource(R.string.newcard_tags))
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        projectTags.forEach { tag ->
                            val tagColor = statusColor(tag.color)
                            val selected = tag.id in tagIds.value
                            // A tap adds or removes the tag's id; the fill uses the tag colour at
                            // 0.4 alpha when selected and 0.1 otherwise.
                            Surface(
                                onClick = { tagIds.value = if (selected) tagIds.value - tag.id else tagIds.value + tag.id },
                                shape = RoundedCornerShape(4.dp),
                                color = tagColor.copy(alpha = if (selected) 0.4f else 0.1f),
                            ) { TagLabel(tag, tagColor) }
                        }
                    }
                }
                // Shares pipelineId and stageIds with the submit; picking a pipeline replaces
                // stageIds with that pipeline's default stages.
                PipelinePicker(board, stringResource(R.string.newcard_pipeline), pipelineId, stageIds)
                CreateWorkspaceToggle(createWorkspace)
                error.value?.let { Text(it, color = Red, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !isCreating.value,
                onClick = {
                    val trimmedTitle = title.value.trim()
                    when {
                        // Checks run in order: first a title that is empty after trimming, such as
                        // "  ", then a missing project or status; each case only sets the error
                        // and leaves the dialog open.
                        trimmedTitle.isEmpty() -> setCreateIssueDialogError(error, context.getString(R.string.newcard_need_title))
                        project == null || statusId.value == null ->
                            setCreateIssueDialogError(error, context.getString(R.string.newcard_need_project_status))
                        else -> {
                            // Clears any earlier error and locks the dialog before the coroutine
                            // starts, so a second tap cannot submit twice.
                            setCreateIssueDialogError(error, null)
                            setCreateIssueDialogCreating(isCreating, true)
                            scope.launch {
                                // project is non-null here because that case was caught above. The
                                // trimmed title goes in as a value and the other fields as their
                                // states. The gateway goes in as a lambda instead of being built
                                // here. The message callback forwards only non-null messages.
                                createIssueDialogSubmit(
                                    { kanbanGateway(context, directInstance, account) },
                                    project,
                                    trimmedTitle,
                                    description,
                                    statusId,
                                    priority,
                                    tagIds,
                                    pipelineId,
                                    stageIds,
                                    statuses,
                                    context,
                                    onDismiss,
                                    onCreated,
                                    isCreating,
                                    createWorkspace,
                                    { message -> message?.let(onMessageChanged) },
                                    error,
                                )
                            }
                        }
                    }
                },
            ) {
                Text(stringResource(if (isCreating.value) R.string.newcard_creating else R.string.newcard_create), color = Accent)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isCreating.value) { Text(stringResource(R.string.common_cancel), color = Muted) }
        },
    )
}

/**
 * Asks the desktop for a workspace on a card: executor, model, prompt, pipeline with its stages,
 * and the project's rules as pre/post prompt; WorkspaceCreateConfirm gathers them on confirm.
 */
@OptIn(ExperimentalLayoutApi::class)
@Suppress("LongMethod", "LongParameterList")
@Composable
internal fun WorkspaceRequestDialog(
    board: KanbanBoard,
    issue: IssueSummary,
    directInstance: ComputeInstance?,
    account: CloudAccount?,
    onDismiss: () -> Unit,
    onRequested: () -> Unit,
    onMessageChanged: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val project = board.projects.firstOrNull { it.id == issue.projectId }
    // Executors come from the board's options; when there are none, the first element of each
    // KnownExecutors.ALL pair is used.
    val executors = board.executorOptions.map { it.executor }.ifEmpty { KnownExecutors.ALL.map { it.first } }
    // Remembered once, so later changes to the board's executors do not move the selection.
    val executor = remember { mutableStateOf(executors.first()) }
    // An empty model id stands for the executor's default; the default chip is selected while it
    // is blank.
    val modelId = remember { mutableStateOf("") }
    val prompt = remember { mutableStateOf("") }
    val pipelineId = remember { SelectedPipelineIdInitializer() }
    val stageIds = remember { mutableStateOf(emptySet<String>()) }
    // The rules start as the project's pre and post prompts and are empty when the project is
    // missing or has none. Being remembered, a board refresh does not overwrite the user's edits.
    val prePrompt = remember { mutableStateOf(project?.prePrompt.orEmpty()) }
    val postPrompt = remember { mutableStateOf(project?.postPrompt.orEmpty()) }
    val rulesExpanded = remember { mutableStateOf(false) }
    val allModels = remember { mutableStateOf(false) }
    val modelQuery = remember { mutableStateOf("") }
    val isRequesting = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Models are matched to the executor ignoring case, so an option whose executor is "x" is
    // listed for "X".
    val models = board.modelOptions.filter { it.executor.equals(executor.value, ignoreCase = true) }
    // Marks the request as running and clears the old error before launching. Both outcomes clear
    // the running flag. Success posts the created message and calls onRequested. Failure puts the
    // wsc_failed text into the dialog, with the exception's message or the unknown-error text.
    val onConfirm: (WorkspaceCreateOptions) -> Unit = { options ->
        isRequesting.value = true
        error.value = null
        scope.launch {
            kanbanGateway(context, directInstance, account).requestWorkspace(issue, options)
                .onSuccess {
                    isRequesting.value = false
                    onMessageChanged(context.getString(R.string.wsc_created))
                    onRequested()
                }
                .onFailure {
                    isRequesting.value = false
                    error.value = context.getString(
                        R.string.wsc_failed,
                        it.message ?: context.getString(R.string.overview_unknown_error),
                    )
                }
        }
    }
    // Dismissal is blocked while a request is running, as in the new-card dialog.
    AlertDialog(
        onDismissRequest = { if (!isRequesting.value) onDismiss() },
        modifier = DialogMargins,
        properties = DialogWidth,
        containerColor = Surface,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IssueSimpleIdLabel(issue)
                Text(issue.title, color = Color.White, maxLines = 1)
            }
        },
        text = {
            Column(
                Modifier
                    .heightIn(max = 480.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(stringResource(R.string.wsc_info), color = Muted, style = MaterialTheme.typography.bodySmall)
                SectionLabel(stringResource(R.string.wsc_executor))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    executors.forEach { e ->
                        FilterChip(KnownExecutors.label(e), e == executor.value) {
                            // Models belong to an executor, so a new executor goes back to its default.
                            executor.value = e
                            modelId.value = ""
                        }
                    }
                }
                SectionLabel(stringResource(R.string.wsc_models_available))
                // Collapsed, the first MODELS_SHOWN models show. Expanded, it shows all models
                // whose name or id contains the query, ignoring case; an empty query matches every
                // model.
                val shown = if (allModels.value) {
                    models.filter { it.name.contains(modelQuery.value, true) || it.id.contains(modelQuery.value, true) }
                } else {
                    models.take(MODELS_SHOWN)
                }
                // The search field exists only once the list is expanded; nothing in this dialog
                // sets allModels back to false.
                if (allModels.value) {
                    OutlinedTextField(
                        modelQuery.value,
                        { modelQuery.value = it },
                        label = { Text(stringResource(R.string.wsc_search_models)) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The default chip's label gives the executor's model count, or the
                    // default-executor text when there are no models.
                    FilterChip(
                        if (models.isEmpty()) stringResource(R.string.wsc_model_default_executor)
                        else stringResource(R.string.wsc_model_default_count, models.size),
                        modelId.value.isBlank(),
                    ) { modelId.value = "" }
                    // A chosen model stays in modelId even when the search hides its chip.
                    shown.forEach { m -> FilterChip(m.name, m.id == modelId.value) { modelId.value = m.id } }
                }
                // The button appears only when models are cut off: with 6 models, 4 chips show,
                // and the button reveals the other 2.
                if (!allModels.value && models.size > MODELS_SHOWN) {
                    TextButton(onClick = { allModels.value = true }) { Text(stringResource(R.string.wsc_more_models), color = Accent) }
                }
                OutlinedTextField(
                    prompt.value,
                    { prompt.value = it },
                    label = { Text(stringResource(R.string.wsc_prompt_label)) },
                    minLines = 2,
                    modifier = Modifier.fillMaxWidth(),
                )
                PipelinePicker(board, stringResource(R.string.wsc_pipeline), pipelineId, stageIds)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SectionLabel(stringResource(R.string.wsc_rules_title), Modifier.weight(1f))
                    // Only toggles whether the rule fields are shown; their values are kept while
                    // collapsed and still go to WorkspaceCreateConfirm.
                    TextButton(onClick = { rulesExpanded.value = !rulesExpanded.value }) {
                        Text(
                            stringResource(if (rulesExpanded.value) R.string.wsc_rules_collapse else R.string.wsc_rules_expand),
                            color = Accent,
                        )
                    }
                }
                if (rulesExpanded.value) {
                    OutlinedTextField(
                        prePrompt.value,
                        { prePrompt.value = it },
                        label = { Text(stringResource(R.string.wsc_pre_prompt)) },
                        placeholder = { Text(stringResource(R.string.wsc_pre_prompt_hint)) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        postPrompt.value,
                        { postPrompt.value = it },
                        label = { Text(stringResource(R.string.wsc_post_prompt)) },
                        placeholder = { Text(stringResource(R.string.wsc_post_prompt_hint)) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                error.value?.let { Text(it, color = Red, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !isRequesting.value,
                onClick = WorkspaceCreateConfirm(onConfirm, executor, modelId, prompt, pipelineId, stageIds, prePrompt, postPrompt),
            ) {
                Text(stringResource(if (isRequesting.value) R.string.wsc_creating else R.string.wsc_create), color = Accent)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isRequesting.value) { Text(stringResource(R.string.common_cancel), color = Muted) }
        },
    )
}

/** The pipeline dropdown and the chosen pipeline's stages; a new pipeline starts from its default stages. */
@Composable
private fun PipelinePicker(
    board: KanbanBoard,
    label: String,
    pipelineId: MutableState<String?>,
    stageIds: MutableState<Set<String>>,
) {
    // Whether the pipeline dropdown is open; it belongs to this picker alone.
    val expanded = remember { mutableStateOf(false) }
    // Null when no pipeline is chosen or its id is not on the board; the button then shows the
    // default pipeline label.
    val pipeline = board.pipelines.firstOrNull { it.id == pipelineId.value }
    // Runs on first composition and whenever the chosen pipeline's id changes, replacing any stage
    // choices. A pipeline with stages a (default on) and b (off) gives {a}, and no pipeline gives
    // an empty set. A board reload with the same id does not reset the stages.
    LaunchedEffect(pipeline?.id) {
        stageIds.value = pipeline?.stages.orEmpty().filter { it.defaultEnabled }.map { it.id }.toSet()
    }
    SectionLabel(label)
    // Without pipelines only a note is shown, and no stage toggles are listed.
    if (board.pipelines.isEmpty()) {
        Text(stringResource(R.string.newcard_no_pipeline), color = Muted, style = MaterialTheme.typography.bodySmall)
    } else {
        Box {
            TextButton(onClick = { expanded.value = true }) {
                Text(pipeline?.name ?: stringResource(R.string.pipeline_default), color = Accent)
            }
            DropdownMenu(expanded.value, onDismissRequest = { expanded.value = false }) {
                // The dropdown's items come from DefaultPipelineDropdownContent, which receives
                // the id state and the open flag.
                DefaultPipelineDropdownContent(board, pipelineId, expanded)
            }
        }
        // Each stage of the chosen pipeline gets a StageToggle bound to the shared stageIds set.
        pipeline?.stages?.forEach { StageToggle(it, stageIds) }
    }
}

/**
 * A muted, semibold heading placed above each group of chips or fields in these dialogs.
 */
@Composable
private fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    Text(text, color = Muted, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium, modifier = modifier)
}
