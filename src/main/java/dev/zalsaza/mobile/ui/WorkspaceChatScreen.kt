/*
 * Shows the chat of one workspace and owns all of its state as remembered MutableStates. Messages
 * load through an effect keyed on refreshTrigger, so bumping that counter from live gateway events
 * or from the send and save helpers reloads the list. Sending adds an optimistic "pending-" entry,
 * clears the composer and hands the states to sendWorkspaceChatMessage. The model selections start
 * from the workspace's saved chat config. The settings dialog changes them in place and matches
 * them against a catalog merged from the board and the gateway.
 */
package dev.zalsaza.mobile.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.zalsaza.mobile.R
import dev.zalsaza.mobile.data.listChat
import dev.zalsaza.mobile.model.ChatAttachment
import dev.zalsaza.mobile.model.ChatEvent
import dev.zalsaza.mobile.model.CloudAccount
import dev.zalsaza.mobile.model.ConnectionProfile
import dev.zalsaza.mobile.model.IssueSummary
import dev.zalsaza.mobile.model.KanbanBoard
import dev.zalsaza.mobile.model.KnownExecutors
import dev.zalsaza.mobile.model.ModelOption
import dev.zalsaza.mobile.model.WorkspaceSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Prefix of the optimistic entry shown while a message is on its way. */
private const val PENDING_PREFIX = "pending-"

/**
 * The chat of one workspace: its messages (reloaded on every refresh and on the gateway's live
 * events), the composer with attachments, and the model-settings and workspace-info dialogs.
 */
@Composable
internal fun WorkspaceChatScreen(
    workspace: WorkspaceSummary,
    issue: IssueSummary?,
    board: KanbanBoard,
    connectionProfile: ConnectionProfile,
    account: CloudAccount,
    onBack: () -> Unit,
) {
    // The gateway is rebuilt only when the profile or account changes. A new gateway restarts
    // every effect keyed on it: the catalog, the message load and the event stream.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val gateway = remember(connectionProfile, account) { gatewayFor(connectionProfile, account, context) }
    // Looked up again on each composition, so it follows board updates; chatConfig below is read
    // from it.
    val workspaceContext = board.workspaceContexts.firstOrNull { it.workspaceId == workspace.id }
    val chatConfig = workspaceContext?.chatConfig

    val messages = remember { mutableStateOf<List<ChatEvent>>(emptyList()) }
    // Incrementing this re-runs the message-loading effect; its value has no other meaning.
    val refreshTrigger = remember { mutableIntStateOf(0) }
    val draft = remember { DraftState() }
    val attachments = remember { mutableStateOf<List<ChatAttachment>>(emptyList()) }
    val error = remember { mutableStateOf("") }
    val attachError = remember { mutableStateOf<String?>(null) }
    // Blocks a second send and disables the attach button. It is passed to
    // sendWorkspaceChatMessage, which owns changing it.
    val sending = remember { mutableStateOf(false) }
    // These are the baseline and generation that awaitReply works with: a later wait bumps the
    // generation, which ends an earlier one.
    val waitBaseline = remember { mutableStateOf<Set<String>>(emptySet()) }
    val waitGeneration = remember { mutableIntStateOf(0) }
    val lastConfigSave = remember { mutableStateOf("") }
    val showModelSettingsDialog = remember { mutableStateOf(false) }
    val showInfoDialog = remember { mutableStateOf(false) }

    // Selections start from the workspace's saved chat config; null means the server's default.
    val selectedExecutor = remember {
        // Falls back from the saved config, to the board's first executor, to the first known
        // executor. The name is uppercased to match the uppercased keys of catalogByExecutor.
        // Since remember has no key, later config changes do not reset it.
        mutableStateOf(
            (chatConfig?.executor ?: board.executorOptions.firstOrNull()?.executor ?: KnownExecutors.ALL.first().first)
                .uppercase(),
        )
    }
    // Starts empty even when a model id was saved; selectedModel below still matches a plain id or
    // a "provider/id" value.
    val selectedProvider = remember { mutableStateOf("") }
    val selectedModelId = remember { mutableStateOf(chatConfig?.modelId) }
    val selectedReasoningId = remember { mutableStateOf(chatConfig?.reasoningId) }
    val selectedAgentId = remember { mutableStateOf(chatConfig?.agentId) }
    val selectedPermission = remember { mutableStateOf(chatConfig?.permissionPolicy) }
    // "DEFAULT" is used when no preset was saved.
    val selectedPreset = remember { mutableStateOf(chatConfig?.preset ?: "DEFAULT") }

    // The desktop's catalog, with the board's synced models (which carry reasoning options) first.
    val catalog = remember { mutableStateOf<Map<String, List<ModelOption>>>(emptyMap()) }
    // Fetched once per gateway.
    LaunchedEffect(gateway) { catalog.value = loadAgentCatalog(gateway) }
    // Models without an executor are grouped under the empty key.
    val boardModels = board.modelOptions.groupBy { it.executor.orEmpty().uppercase() }
    // Each executor lists the board's models first, then the catalog's. distinctBy keeps the first
    // of each id, so the board's copy wins. Example: board [m1] and catalog [m1, m2] give [board
    // m1, m2].
    val catalogByExecutor = (boardModels.keys + catalog.value.keys).associateWith { executor ->
        (boardModels[executor].orEmpty() + catalog.value[executor].orEmpty()).distinctBy { it.id }
    }
    // Searches only the current executor's list. Example: a selectedModelId of "p/m1" matches a
    // model with provider "p" and id "m1". With no match this is null, and the header shows the
    // raw id.
    val selectedModel = catalogByExecutor[selectedExecutor.value].orEmpty().firstOrNull { model ->
        model.id == selectedModelId.value || "${model.provider}/${model.id}" == selectedModelId.value
    }

    // Keyed on Unit, so the effect runs once on entering the screen and is disposed on leaving it.
    DisposableEffect(Unit, effect = ChatFocusEffect)
    // On success, the server list replaces the messages, but any "pending-" entries still present
    // are appended after it, so an unconfirmed message does not vanish on reload.
    LaunchedEffect(gateway, refreshTrigger.intValue) {
        gateway.listChat(workspace.id)
            .onSuccess { loaded -> messages.value = loaded + messages.value.filter { it.id.startsWith(PENDING_PREFIX) } }
            .onFailure { error.value = it.message ?: context.getString(R.string.chat_failed_load) }
    }
    // runCatching keeps a failing event stream from crashing the screen.
    LaunchedEffect(gateway) {
        // The live stream ends on a connection failure; the chat still reloads after each send.
        runCatching { gateway.events().collect { refreshOnGatewayEvent(it, workspace, refreshTrigger) } }
    }

    // A null uri, when the picker is cancelled, is ignored. Reading runs on Dispatchers.IO, away
    // from the main thread.
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { scope.launch(Dispatchers.IO) { readFileAttachment(context, it, attachments, draft, attachError) } }
    }
    // The draft is trimmed, so whitespace-only text never sends. A tap while sending does nothing.
    val send: () -> Unit = {
        val message = draft.value.trim()
        if (message.isNotEmpty() && !sending.value) {
            // The attachments are captured before the list is cleared two lines below.
            val sent = attachments.value
            // The millisecond clock makes the id unique per send, and the prefix lets the reload
            // keep this entry.
            val tempId = PENDING_PREFIX + System.currentTimeMillis()
            // The author "Você" is the same literal ChatBubble and awaitReply use to recognise the
            // user's own messages.
            messages.value = messages.value +
                ChatEvent(tempId, workspace.id, "Você", message, System.currentTimeMillis().toString())
            // The composer is emptied at once. The draft and attachment states still go to the
            // send helper.
            draft.value = ""
            attachments.value = emptyList()
            error.value = ""
            setError(attachError, null)
            // Runs in the composition's scope, so it is cancelled if the screen leaves
            // composition.
            scope.launch {
                sendWorkspaceChatMessage(
                    connectionProfile, account, context, workspace, message, sent, sending, selectedModel,
                    selectedProvider, selectedModelId, selectedExecutor, selectedReasoningId, selectedAgentId,
                    selectedPermission, selectedPreset, messages, tempId, refreshTrigger, waitBaseline,
                    waitGeneration, draft, attachments, error,
                )
            }
        }
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, stringResource(R.string.chat_back), tint = Color.White)
            }
            Column(Modifier.weight(1f)) {
                // Shows the issue's id and title when there is an issue, otherwise the workspace
                // name, on one ellipsized line.
                Text(
                    issue?.let { "${it.simpleId} · ${it.title}" } ?: workspace.name,
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Shows the executor label with the model's name, else the raw selected id, else
                // the default text, followed by " · " and the last-save text once a save has
                // happened.
                Text(
                    stringResource(
                        R.string.misc_provider_model,
                        KnownExecutors.label(selectedExecutor.value),
                        selectedModel?.name ?: selectedModelId.value ?: stringResource(R.string.chat_model_default),
                    ) + lastConfigSave.value.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty(),
                    color = Muted,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                )
            }
            IconButton(onClick = { showModelSettingsDialog.value = true }) {
                Icon(Icons.Outlined.Tune, stringResource(R.string.chat_settings_desc), tint = Accent)
            }
            IconButton(onClick = { setShowInfoDialog(showInfoDialog, true) }) {
                Icon(Icons.Outlined.Info, stringResource(R.string.chat_info_desc), tint = Accent)
            }
        }

        val listState = rememberLazyListState()
        // Keyed on the count, so a reload that keeps the same number of messages does not scroll.
        LaunchedEffect(messages.value.size) {
            if (messages.value.isNotEmpty()) listState.scrollToItem(messages.value.lastIndex)
        }
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The placeholder is an extra list item, shown only when there are no messages.
            if (messages.value.isEmpty()) {
                item { Text(stringResource(R.string.chat_empty), color = Muted) }
            }
            // LazyColumn requires unique keys, so server ids and pending ids must never collide.
            items(messages.value, key = { it.id }) { event -> ChatBubble(event) }
        }

        (error.value.ifBlank { null } ?: attachError.value)?.let {
            // The general error takes precedence; the attachment error shows only when the general
            // error is blank.
            Text(it, color = Red, style = MaterialTheme.typography.bodySmall)
        }
        if (attachments.value.isNotEmpty()) {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                attachments.value.forEach { attachment -> AttachmentChip(attachment, attachments) }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { pickFile.launch("*/*") }, enabled = !sending.value) {
                Icon(Icons.Outlined.AttachFile, stringResource(R.string.chat_attach), tint = Muted)
            }
            OutlinedTextField(
                value = draft.value,
                onValueChange = { draft.value = it },
                placeholder = { Text(stringResource(R.string.chat_input_hint)) },
                modifier = Modifier.weight(1f),
                maxLines = 5,
            )
            // While sending, a spinner takes the send button's place.
            if (sending.value) {
                CircularProgressIndicator(Modifier.padding(12.dp).size(24.dp), color = Accent, strokeWidth = 2.dp)
            } else {
                // Enabled only for non-blank text; send trims the text again.
                IconButton(onClick = send, enabled = draft.value.isNotBlank()) {
                    Icon(Icons.AutoMirrored.Outlined.Send, stringResource(R.string.chat_send), tint = Accent)
                }
            }
        }
    }

    // The dialog gets the catalog merged above, and its Done action is built with the same states
    // plus refreshTrigger.
    if (showModelSettingsDialog.value) {
        ModelSettingsDialog(
            board = board,
            gateway = gateway,
            catalogByExecutor = catalogByExecutor,
            selectedModel = selectedModel,
            selectedExecutor = selectedExecutor,
            selectedProvider = selectedProvider,
            selectedModelId = selectedModelId,
            selectedReasoningId = selectedReasoningId,
            selectedAgentId = selectedAgentId,
            selectedPermission = selectedPermission,
            selectedPreset = selectedPreset,
            onDismiss = { showModelSettingsDialog.value = false },
            onSave = SaveModelSettingsAction(
                showModelSettingsDialog, scope, connectionProfile, account, context, workspace, selectedExecutor,
                selectedModel, selectedProvider, selectedModelId, selectedReasoningId, selectedAgentId,
                selectedPermission, selectedPreset, lastConfigSave, error, refreshTrigger,
            ),
        )
    }
    if (showInfoDialog.value) {
        WorkspaceInfoDialog(workspaceContext, DismissInfoDialog(showInfoDialog))
    }
}

/** One message: the user's own on the accent tint, the agent's on the surface colour. */
@Composable
private fun ChatBubble(event: ChatEvent) {
    // A plain string comparison on the author; any other author draws as the agent.
    val mine = event.author == "Você"
    Column(
        Modifier
            .fillMaxWidth()
            .background(if (mine) Accent.copy(alpha = 0.18f) else Surface, RoundedCornerShape(12.dp))
            .padding(10.dp),
    ) {
        Text(event.author, color = if (mine) Accent else Muted, style = MaterialTheme.typography.labelSmall)
        Text(event.message, color = Color.White, style = MaterialTheme.typography.bodyMedium)
    }
}

/** A pending attachment with its remove action. */
@Composable
private fun AttachmentChip(attachment: ChatAttachment, attachments: MutableState<List<ChatAttachment>>) {
    Row(
        Modifier.background(Surface, RoundedCornerShape(50)).padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(attachment.name, color = Color.White, style = MaterialTheme.typography.labelMedium)
        // List minus element removes only the first equal attachment, so of two identical entries
        // one remains.
        IconButton(
            onClick = { setAttachments(attachments, readAttachments(attachments) - attachment) },
            modifier = Modifier.size(32.dp),
        ) {
            Icon(Icons.Outlined.Close, stringResource(R.string.chat_remove_attachment), tint = Muted, modifier = Modifier.size(16.dp))
        }
    }
}
