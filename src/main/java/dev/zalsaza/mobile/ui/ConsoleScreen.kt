package dev.zalsaza.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.zalsaza.mobile.R
import dev.zalsaza.mobile.data.LocalShellSession
import dev.zalsaza.mobile.model.CloudAccount
import dev.zalsaza.mobile.model.CloudInstanceInfo
import dev.zalsaza.mobile.model.ComputeInstance
import dev.zalsaza.mobile.model.KanbanBoard
import dev.zalsaza.mobile.model.TerminalTargetKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Matches an LF that has no CR before it, so "a\nb\r\nc" becomes "a\r\nb\r\nc". Existing CRLF
 * pairs are left alone, so a line never gets two CRs.
 */
private val BareLineFeed = Regex("(?<!\r)\n")

/**
 * Terminal sessions on the app desktop (its terminal socket, in a workspace), on this device (a
 * local shell) or on a cloud instance (its endpoint's terminal socket). Sessions are chips; the
 * selected one shows its screen, takes typed lines, and can be reconnected or closed.
 */
@Suppress("LongMethod")
@Composable
internal fun ConsoleScreen(
    board: KanbanBoard?,
    account: CloudAccount?,
    directInstance: ComputeInstance?,
    cloudInstances: List<CloudInstanceInfo>,
) {
    val context = LocalContext.current
    // The shell's and the socket's callbacks launch here, so their work is applied on the main thread.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val target = remember { ConsoleScreenTarget() }
    val selectedWorkspaceId = remember { ConsoleScreenSelectedWorkspaceId() }
    val selectedCloudId = remember { mutableStateOf<String?>(null) }
    val sessions = remember { mutableStateListOf<TermSession>() }
    val drafts = remember { mutableStateMapOf<String?, String?>() }
    // This is a plain map, not state. Storing a handle does not recompose, and the panel reads
    // only session.connected and session.error.
    val handles = remember { mutableMapOf<String?, TerminalSessionHandle?>() }
    val selectedId = remember { mutableStateOf<String?>(null) }
    // The cloud instance of each cloud session, where a reconnect finds it again.
    val cloudTargets = remember { mutableMapOf<String, String?>() }
    // Only ever counts up, so closing a session never frees its number. Ids and labels stay unique
    // for as long as the screen is shown.
    val opened = remember { mutableIntStateOf(0) }
    // Leaving the screen ends its sessions, so no shell or socket outlives it.
    DisposableEffect(Unit) {
        // Loops over a snapshot, so changes to the session list during the loop do not affect it.
        onDispose { sessions.toList().forEach { consoleScreenDisconnectSession(handles, it) } }
    }

    val workspaces = board?.workspaces.orEmpty()
    val instances = board?.instances.orEmpty()
    // The cloud's instances, and the board's that the cloud did not list; endpoints come from the board.
    val cloudOptions = (cloudInstances.map { it.instanceId to it.name } + instances.map { it.instanceId to it.name })
        .distinctBy { it.first }
    // Looked up only among the board's instances, so an instance listed only by the cloud has no
    // endpoint here and cannot open a session.
    val cloudInstance = instances.firstOrNull { it.instanceId == selectedCloudId.value }

    // The old error is cleared first, so a reconnect does not keep showing the last failure.
    fun connect(session: TermSession) {
        session.error = null
        // Shells over pipes end lines with a bare LF, which a terminal reads as "down" without
        // "back to the start"; a pty would have added the CR. Output and ends arrive on the
        // shell's and the socket's threads, and are applied through the main-thread scope, after connect().
        val onOutput: (String) -> Unit = { text -> scope.launch { session.vt.put(text.replace(BareLineFeed, "\r\n")) } }
        // Anything thrown while starting the shell or opening the socket becomes the session's
        // error. The handle is only stored when that succeeds. Without a message, the generic
        // console error text is shown.
        runCatching {
            handles[session.id] = when (session.target) {
                TerminalTargetKind.ANDROID_LOCAL ->
                    LocalShellSession(scope, onOutput) { scope.launch { session.connected = false } }
                else -> {
                    val instance = if (session.target == TerminalTargetKind.CLOUD) {
                        instances.firstOrNull { it.instanceId == cloudTargets[session.id] }
                    } else {
                        directInstance
                    }
                    val profile = profileForInstance(instance, account?.accessToken)
                    gatewayFor(profile, account, context)
                        .openTerminalSocket(session.workspaceId, session.vt.cols, session.vt.rows, onOutput) { reason ->
                            scope.launch {
                                session.connected = false
                                // A null reason leaves the error as it was, so a plain end shows
                                // as disconnected rather than as an error.
                                reason?.let { session.error = it }
                            }
                        }
                }
            }
            // This runs before any launched end callback, because those are dispatched to the main
            // thread and run after connect() returns. A session that ends at once still ends up
            // with connected false.
            session.connected = true
        }.onFailure {
            session.connected = false
            session.error = it.message ?: context.getString(R.string.console_error)
        }
    }

    // The counter goes up first, so the id and the label share a number: the third session opened
    // is "term-3" with a label like "App 3".
    fun open(kind: TerminalTargetKind, label: String, workspaceId: String?, instanceId: String? = null) {
        opened.intValue += 1
        val session = TermSession("term-${opened.intValue}", kind, "$label ${opened.intValue}", workspaceId)
        cloudTargets[session.id] = instanceId
        sessions.add(session)
        // The session is selected before it connects, so a failed connect still shows the new
        // session with its error.
        setConsoleScreenSelectedId(selectedId, session.id)
        connect(session)
    }

    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FilterChip(stringResource(R.string.console_opt_app), target.value == TerminalTargetKind.APP_DESKTOP) {
                target.value = TerminalTargetKind.APP_DESKTOP
            }
            FilterChip(stringResource(R.string.console_opt_android), target.value == TerminalTargetKind.ANDROID_LOCAL) {
                target.value = TerminalTargetKind.ANDROID_LOCAL
            }
            FilterChip(stringResource(R.string.console_opt_cloud), target.value == TerminalTargetKind.CLOUD) {
                target.value = TerminalTargetKind.CLOUD
            }
        }
        // What the chosen target needs before a session can open, and the button that opens it.
        val remote = target.value != TerminalTargetKind.ANDROID_LOCAL
        if (target.value == TerminalTargetKind.CLOUD) {
            Text(stringResource(R.string.console_cloud_title), color = Color.White, fontWeight = FontWeight.SemiBold)
            Text(stringResource(R.string.console_cloud_note), color = Muted, style = MaterialTheme.typography.bodySmall)
            if (cloudOptions.isEmpty()) Text(stringResource(R.string.console_cloud_empty), color = Muted)
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                cloudOptions.forEach { (id, name) ->
                    val online = cloudInstances.any { it.instanceId == id && it.online } ||
                        instances.any { it.instanceId == id && it.status == "online" }
                    // Marked online if either the cloud or the board reports the instance online.
                    val label = if (online) "$name · ${stringResource(R.string.console_online)}" else name
                    FilterChip(label, selectedCloudId.value == id) { selectedCloudId.value = id }
                }
            }
            // Shown only after an instance is picked. This includes one the cloud lists but the
            // board does not.
            if (selectedCloudId.value != null && cloudInstance?.tailcatEndpoint.isNullOrBlank()) {
                Text(stringResource(R.string.console_cloud_no_endpoint), color = Red)
            }
        } else if (target.value == TerminalTargetKind.APP_DESKTOP && directInstance == null) {
            Text(stringResource(R.string.console_need_direct), color = Red)
        }
        val targetReady = when (target.value) {
            TerminalTargetKind.APP_DESKTOP -> directInstance != null
            TerminalTargetKind.ANDROID_LOCAL -> true
            TerminalTargetKind.CLOUD -> !cloudInstance?.tailcatEndpoint.isNullOrBlank()
        }
        if (remote && targetReady) {
            Text(stringResource(R.string.console_workspace), color = Accent, fontWeight = FontWeight.SemiBold)
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                workspaces.forEach { workspace ->
                    FilterChip(workspace.name, selectedWorkspaceId.value == workspace.id) { selectedWorkspaceId.value = workspace.id }
                }
            }
            // Also shown when the list is empty or the remembered id is no longer on the board.
            if (workspaces.none { it.id == selectedWorkspaceId.value }) {
                Text(stringResource(R.string.console_need_workspace), color = Muted)
            }
        }
        val workspace = workspaces.firstOrNull { it.id == selectedWorkspaceId.value }
        val targetLabel = stringResource(
            when (target.value) {
                TerminalTargetKind.APP_DESKTOP -> R.string.console_session_app
                TerminalTargetKind.ANDROID_LOCAL -> R.string.console_opt_android
                TerminalTargetKind.CLOUD -> R.string.console_opt_cloud
            },
        )
        // Needs a ready target and, except for a local shell, a workspace that still exists on the
        // board.
        TextButton(
            onClick = {
                when (target.value) {
                    TerminalTargetKind.ANDROID_LOCAL -> open(TerminalTargetKind.ANDROID_LOCAL, targetLabel, null)
                    TerminalTargetKind.APP_DESKTOP -> open(TerminalTargetKind.APP_DESKTOP, targetLabel, workspace?.id)
                    TerminalTargetKind.CLOUD ->
                        open(TerminalTargetKind.CLOUD, cloudInstance?.name ?: targetLabel, workspace?.id, cloudInstance?.instanceId)
                }
            },
            enabled = targetReady && (!remote || workspace != null),
        ) { Text(stringResource(R.string.console_new), color = Accent) }

        if (sessions.isEmpty()) {
            Text(stringResource(R.string.console_no_session), color = Muted)
            return@Column
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            sessions.forEach { session ->
                FilterChip(session.label, consoleScreenSelectedId(selectedId) == session.id) {
                    setConsoleScreenSelectedId(selectedId, session.id)
                }
            }
        }
        // The selection can name a session that has been closed; nothing is shown then.
        val session = sessions.firstOrNull { it.id == consoleScreenSelectedId(selectedId) } ?: return@Column
        ConsoleSessionPanel(
            session,
            drafts[session.id].orEmpty(),
            { drafts[session.id] = it },
            {
                // The draft is sent with an LF added. With no handle nothing is sent, and the
                // draft is cleared either way.
                handles[session.id]?.sendText(drafts[session.id].orEmpty() + "\n")
                drafts[session.id] = ""
            },
            {
                // The old handle is ended first, so a session never has two shells or sockets
                // open.
                consoleScreenDisconnectSession(handles, session)
                connect(session)
            },
            ConsoleScreenCloseSession(session, sessions, drafts, handles, selectedId),
        )
    }
}

/** The selected session: its label and state, reconnect and close, its error, its screen and the input line. */
@Composable
private fun ConsoleSessionPanel(
    session: TermSession,
    draft: String,
    onDraft: (String) -> Unit,
    onSend: () -> Unit,
    onReconnect: () -> Unit,
    onClose: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Column(Modifier.weight(1f)) {
            Text(session.label, color = Color.White, fontWeight = FontWeight.SemiBold)
            Text(
                stringResource(
                    when (session.target) {
                        TerminalTargetKind.APP_DESKTOP -> R.string.console_target_app
                        TerminalTargetKind.ANDROID_LOCAL -> R.string.console_target_android
                        TerminalTargetKind.CLOUD -> R.string.console_target_cloud
                    },
                ),
                color = Muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        when {
            // A live connection outranks an old error; the error pill shows only while
            // disconnected.
            session.connected -> StatusPill(stringResource(R.string.console_connected), Green)
            session.error != null -> StatusPill(stringResource(R.string.console_error), Red)
            else -> StatusPill(stringResource(R.string.console_disconnected), Muted)
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        if (!session.connected) TextButton(onClick = onReconnect) { Text(stringResource(R.string.console_reconnect), color = Accent) }
        TextButton(onClick = onClose) { Text(stringResource(R.string.console_close), color = Muted) }
    }
    session.error?.let { Text(stringResource(R.string.console_error_line, it), color = Red) }
    // Rows up to the last one holding text; the rest of the grid is blank.
    val rows = session.vt.visibleRows()
    // -1 when every row is blank.
    val lastUsed = rows.indexOfLast { row -> row.any { it.ch != ' ' } }
    val scroll = rememberScrollState()
    // Every change to the screen restarts this effect and scrolls to the bottom.
    LaunchedEffect(session.vt.version) { scroll.scrollTo(scroll.maxValue) }
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = 360.dp)
            .background(Color.Black, RoundedCornerShape(8.dp))
            .padding(8.dp)
            .verticalScroll(scroll)
            .horizontalScroll(rememberScrollState()),
    ) {
        if (lastUsed < 0) Text(stringResource(R.string.console_waiting), color = Muted, fontFamily = FontFamily.Monospace)
        // With lastUsed at -1 this takes nothing, and only the waiting text shows.
        rows.take(lastUsed + 1).forEach { row ->
            Text(vtLine(row), fontFamily = FontFamily.Monospace, fontSize = 12.sp, softWrap = false)
        }
    }
    OutlinedTextField(
        value = draft,
        onValueChange = onDraft,
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        placeholder = { Text(stringResource(R.string.console_prompt_hint)) },
        textStyle = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
        keyboardActions = KeyboardActions(onSend = { onSend() }),
        trailingIcon = {
            IconButton(onClick = onSend) { Icon(Icons.AutoMirrored.Outlined.Send, contentDescription = null, tint = Accent) }
        },
    )
}

/** One screen row as text, each run of cells in its colour and weight, trailing blanks dropped. */
private fun vtLine(row: List<VtCell>): AnnotatedString = buildAnnotatedString {
    // An all-blank row gives an empty list: indexOfLast returns -1, and -1 + 1 = 0.
    val used = row.subList(0, row.indexOfLast { it.ch != ' ' } + 1)
    var start = 0
    while (start < used.size) {
        val cell = used[start]
        var end = start
        // Grows the run while colour and weight match. Cells A,A,B give two spans, "xx" and "y".
        // The cell at start always matches itself, so each pass moves on by at least one.
        while (end < used.size && used[end].color == cell.color && used[end].bold == cell.bold) end++
        withStyle(SpanStyle(color = cell.color, fontWeight = if (cell.bold) FontWeight.Bold else null)) {
            append(used.subList(start, end).joinToString("") { it.ch.toString() })
        }
        start = end
    }
}
