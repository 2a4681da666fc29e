/*
 * Shows a project's board and keeps its own state for the chosen project, the open dialogs, the
 * lifted card, the hovered column and each column's measured bounds. Each column records its
 * bounds in root coordinates. Each card's gesture drives the drag handler classes with remembered
 * callbacks, and those callbacks match drag positions against the recorded bounds to pick the
 * hover and drop column. A drop first rewrites the board through onBoardChanged and then launches
 * moveKanbanIssue with the board as it was before. While openChat holds a workspace and a board is
 * loaded, the chat screen is drawn instead of the board.
 */
package dev.zalsaza.mobile.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.rememberScrollableState
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import dev.zalsaza.mobile.R
import dev.zalsaza.mobile.data.HttpZalsaZaGateway
import dev.zalsaza.mobile.model.CloudAccount
import dev.zalsaza.mobile.model.ComputeInstance
import dev.zalsaza.mobile.model.IssueSummary
import dev.zalsaza.mobile.model.KanbanBoard
import dev.zalsaza.mobile.model.KanbanStatus
import dev.zalsaza.mobile.model.SyncDiagnostics
import dev.zalsaza.mobile.model.TagOption
import dev.zalsaza.mobile.model.WorkspaceSummary
import kotlinx.coroutines.launch

/**
 * The board of the chosen project: a column per visible status, cards moved by a long-press drag,
 * the new-card and workspace-request dialogs; an opened workspace's chat takes the board's place.
 */
@Suppress("LongMethod", "LongParameterList")
@Composable
internal fun KanbanScreen(
    board: KanbanBoard?,
    isBoardLoading: Boolean,
    syncMessage: String,
    account: CloudAccount?,
    directInstance: ComputeInstance?,
    diagnostics: SyncDiagnostics?,
    onRefresh: () -> Unit,
    onBoardChanged: (KanbanBoard?) -> Unit,
    onMessageChanged: (String) -> Unit,
    onDirectInstanceChanged: (ComputeInstance?) -> Unit,
    initialWorkspaceId: String,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the card and the workspace whose chat is open; the card part is null when no link
    // points at the workspace.
    val openChat = remember { mutableStateOf<Pair<IssueSummary?, WorkspaceSummary>?>(null) }
    // This is remembered rather than saved, so the one-time guard only holds while this screen
    // stays in composition.
    val initialOpened = remember { mutableStateOf(false) }
    // The launch intent's workspace opens once, as soon as a loaded board holds it.
    LaunchedEffect(board, initialWorkspaceId) {
        // The effect runs again on each new board, so a workspace that shows up in a later load
        // still opens, but only the first time.
        if (initialOpened.value || initialWorkspaceId.isBlank()) return@LaunchedEffect
        val workspace = board?.workspaces?.firstOrNull { it.id == initialWorkspaceId } ?: return@LaunchedEffect
        initialOpened.value = true
        // issueOf returns null when no link names the workspace, and the chat then opens without a
        // card.
        openChat.value = board.issueOf(workspace) to workspace
    }
    val chat = openChat.value
    // If the board goes null, openChat is kept, so the chat comes back as soon as a board loads
    // again.
    if (chat != null && board != null) {
        // The chat needs the account; without one only the connection hint is shown.
        if (account == null) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.wsc_need_connection), color = Muted)
                TextButton(onClick = { openChat.value = null }) { Text(stringResource(R.string.chat_back), color = Accent) }
            }
        } else {
            WorkspaceChatScreen(
                chat.second,
                chat.first,
                board,
                profileForInstance(directInstance, account.accessToken),
                account,
            ) { openChat.value = null }
        }
        // Returning here keeps the board and both dialogs out of composition while a chat or its
        // hint is shown.
        return
    }

    // The chosen id survives configuration changes. If a reload drops that project, the fallback
    // below picks another one without clearing the id.
    val selectedProjectId = rememberSaveable { mutableStateOf<String?>(null) }
    // Without a choice, the first project holding cards is shown.
    val project = board?.let { b ->
        b.projects.firstOrNull { it.id == selectedProjectId.value }
            ?: b.projects.firstOrNull { p -> b.issues.any { it.projectId == p.id } }
            ?: b.projects.firstOrNull()
    }
    // Only the shown project's statuses that are not hidden get a column. For example, with
    // projects A (no cards) and B (cards) and no choice made, B is shown. A card whose status is
    // hidden appears in no column.
    val statuses = board?.statuses.orEmpty().filter { it.projectId == project?.id && !it.hidden }
    val showNewCard = remember { mutableStateOf(false) }
    val requestFor = remember { mutableStateOf<IssueSummary?>(null) }
    // This single state is shared by every card and the drag handlers; a non-null value means a
    // card is lifted.
    val activeDrag = remember { mutableStateOf<MobileDragState?>(null) }
    val hoverStatusId = remember { mutableStateOf<String?>(null) }
    // Keyed by status id and written by each column after layout. Entries for columns no longer
    // shown stay in the map, but targetForPosition only looks at current statuses.
    val columnBounds = remember { mutableStateMapOf<String, Rect>() }
    // The drag handlers live as long as a card's gesture, so they read the latest values here.
    val latestBoard = rememberUpdatedState(board)
    val latestStatuses = rememberUpdatedState(statuses)
    val latestDirect = rememberUpdatedState(directInstance)
    val latestAccount = rememberUpdatedState(account)
    // The first current column whose bounds contain the point wins; a point outside all of them
    // gives null. For example, columns at x 0–260 and 270–530 put x = 300 in the second one.
    val targetForPosition: (Offset) -> KanbanStatus? = remember {
        { position -> latestStatuses.value.firstOrNull { columnBounds[it.id]?.contains(position) == true } }
    }
    // The hover id is worked out again on every drag change, and a null drag clears it.
    val onDragStateChanged: (MobileDragState?) -> Unit = remember {
        { drag -> hoverStatusId.value = drag?.let { targetForPosition(it.position)?.id } }
    }
    // The board moves the card at once; moveKanbanIssue puts the previous board back on failure.
    val onMove: (IssueSummary, KanbanStatus) -> Unit = remember {
        { issue, target ->
            latestBoard.value?.let { previous ->
                onBoardChanged(
                    previous.copy(
                        issues = previous.issues.map {
                            // Both statusId and the status name are rewritten so the card shows up
                            // in the target column at once.
                            if (it.id == issue.id) it.copy(statusId = target.id, status = target.name) else it
                        },
                    ),
                )
                // The network move runs after the local change and uses the direct instance and
                // account current at the time of the drop.
                scope.launch {
                    moveKanbanIssue(
                        latestDirect.value, latestAccount.value, context, issue, target, onBoardChanged, previous, onMessageChanged,
                    )
                }
            }
        }
    }
    // Setting openChat makes the next composition take the chat branch above.
    val onOpenWorkspace: (IssueSummary, WorkspaceSummary) -> Unit = remember { { issue, ws -> openChat.value = issue to ws } }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Sync is disabled while a load is running, so refreshes don't stack up.
            TextButton(onClick = onRefresh, enabled = !isBoardLoading) {
                Text(stringResource(if (isBoardLoading) R.string.kanban_syncing else R.string.common_sync), color = Accent)
            }
            Spacer(Modifier.weight(1f))
            // A new card needs both a board and a project to be created in.
            Button(
                onClick = { showNewCard.value = true },
                enabled = board != null && project != null,
                colors = ButtonDefaults.buttonColors(containerColor = Accent, contentColor = Background),
            ) { Text(stringResource(R.string.kanban_new_card)) }
        }
        if (syncMessage.isNotBlank()) Text(syncMessage, color = Muted, style = MaterialTheme.typography.bodySmall)
        // The chips only appear when there is more than one project; a tap stores the chosen id.
        if (board != null && board.projects.size > 1) {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                board.projects.forEach { p -> FilterChip(p.name, p.id == project?.id) { selectedProjectId.value = p.id } }
            }
        }
        when {
            // The spinner only shows before the first board arrives; during a reload the board
            // that is already loaded stays on screen.
            board == null && isBoardLoading -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                CircularProgressIndicator(Modifier.size(18.dp), color = Accent, strokeWidth = 2.dp)
                Text(stringResource(R.string.common_loading_sync), color = Muted)
            }
            // No board and no load running means the last sync failed.
            board == null -> KanbanOffline(diagnostics) {
                // A retry looks for the desktop again when no direct instance is known.
                scope.launch {
                    // A desktop found by the probe is reported before the refresh; a null result
                    // is skipped.
                    if (latestDirect.value == null) probeLocalDesktopDaemon(context)?.let(onDirectInstanceChanged)
                    onRefresh()
                }
            }
            // Reaching here with a board means it has no projects at all.
            project == null -> Text(stringResource(R.string.kanban_connected_no_cards), color = Muted)
            else -> {
                // The empty text is shown above the columns, which are still drawn so a card can
                // be created into them.
                if (board.issues.none { it.projectId == project.id }) {
                    Text(stringResource(R.string.kanban_empty_title), color = Color.White, fontWeight = FontWeight.SemiBold)
                    Text(stringResource(R.string.kanban_empty_sub), color = Muted, style = MaterialTheme.typography.bodySmall)
                }
                // While a card is lifted the board stops scrolling, and a scrollable that consumes
                // nothing takes stray swipes, so the columns stay where their drop bounds were read.
                val dragging = activeDrag.value != null
                // The two modifiers swap on `dragging`: the normal horizontal scroll is turned off
                // exactly when the catch-all scrollable is turned on.
                Row(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState(), enabled = !dragging)
                        .scrollable(rememberScrollableState(KanbanZeroFloat), Orientation.Horizontal, enabled = dragging),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    statuses.forEach { status ->
                        val cards = board.issues.filter { it.projectId == project.id && it.statusId == status.id }
                        // The card's own column is never highlighted, which matches KanbanDragEnd
                        // ignoring a drop there.
                        val hovered = hoverStatusId.value == status.id && activeDrag.value?.sourceStatusId != status.id
                        Column(
                            Modifier
                                .width(260.dp)
                                .fillMaxHeight()
                                .onGloballyPositioned { columnBounds[status.id] = Rect(it.positionInRoot(), it.size.toSize()) }
                                .background(Surface, RoundedCornerShape(14.dp))
                                .border(1.dp, if (hovered) Accent else Color.Transparent, RoundedCornerShape(14.dp))
                                .padding(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                Text(status.name, color = Color.White, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                                // The pill counts only this project's cards in this status.
                                StatusPill(cards.size.toString(), statusColor(status.color))
                            }
                            Column(
                                Modifier.verticalScroll(rememberScrollState(), enabled = !dragging),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // An empty column still keeps its bounds, so cards can be dropped
                                // into it.
                                if (cards.isEmpty()) Text(stringResource(R.string.kanban_no_cards), color = Muted, style = MaterialTheme.typography.bodySmall)
                                cards.forEach { issue ->
                                    KanbanCard(board, issue, status, activeDrag, onDragStateChanged, onMove, targetForPosition, onOpenWorkspace) {
                                        requestFor.value = issue
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // onCreated adds the returned issue to the latest board, and leaves the board as it is when
    // the issue is null. Its message uses the created id when that id is not blank and the
    // fallback text otherwise. With createWorkspace set, it then opens the request dialog for the
    // new issue.
    if (showNewCard.value && board != null && project != null) {
        NewCardDialog(
            board,
            project,
            directInstance,
            account,
            onDismiss = { showNewCard.value = false },
            onCreated = { created, issue, _, createWorkspace ->
                latestBoard.value?.let { current -> issue?.let { onBoardChanged(current.copy(issues = current.issues + it)) } }
                onMessageChanged(
                    created?.simpleId?.takeIf { it.isNotBlank() }?.let { context.getString(R.string.newcard_created, it) }
                        ?: context.getString(R.string.newcard_created_fallback),
                )
                // With the toggle on, the workspace request for the new card follows.
                if (createWorkspace) requestFor.value = issue
            },
            onMessageChanged = onMessageChanged,
        )
    }
    // The request dialog is open whenever a card is stored here; a finished request clears it and
    // reloads the board.
    val requestIssue = requestFor.value
    if (requestIssue != null && board != null) {
        WorkspaceRequestDialog(
            board,
            requestIssue,
            directInstance,
            account,
            onDismiss = { requestFor.value = null },
            onRequested = {
                requestFor.value = null
                onRefresh()
            },
            onMessageChanged = onMessageChanged,
        )
    }
}

/** One card: a tap opens its workspace's chat (or asks for a workspace), a long press lifts it. */
@Suppress("LongParameterList")
@Composable
private fun KanbanCard(
    board: KanbanBoard,
    issue: IssueSummary,
    status: KanbanStatus,
    activeDrag: MutableState<MobileDragState?>,
    onDragStateChanged: (MobileDragState?) -> Unit,
    onMove: (IssueSummary, KanbanStatus) -> Unit,
    targetForPosition: (Offset) -> KanbanStatus?,
    onOpenWorkspace: (IssueSummary, WorkspaceSummary) -> Unit,
    onRequestWorkspace: () -> Unit,
) {
    // Each card keeps its own bounds in root coordinates; KanbanDragStart adds the touch offset to
    // their top-left.
    val cardBounds = remember { mutableStateOf<Rect?>(null) }
    // A card with a linked workspace opens that chat on tap, and one without a workspace asks for
    // one.
    val workspace = board.workspaceOf(issue)
    // The lifted card's own slot fades to 0.4 while the drag is running.
    Column(
        Modifier
            .fillMaxWidth()
            .alpha(if (activeDrag.value?.issueId == issue.id) 0.4f else 1f)
            .background(Background, RoundedCornerShape(12.dp))
            .onGloballyPositioned { cardBounds.value = Rect(it.positionInRoot(), it.size.toSize()) }
            .clickable(onClick = workspace?.let { KanbanWorkspaceOpen(onOpenWorkspace, issue, it) } ?: onRequestWorkspace)
            .pointerInput(issue, status) {
                // The pointer block restarts when the issue or status changes, so the gesture
                // always uses the current pair.
                kanbanDragGesture(issue, status, onDragStateChanged, cardBounds, activeDrag, onMove, targetForPosition)
            },
    ) {
        // The card's workspace context is the first one that names its workspace id.
        IssueCardContent(board::tagsOf, issue, workspace) { ws -> board.workspaceContexts.firstOrNull { it.workspaceId == ws.id } }
    }
}

/** No board: the failure, the channels of the last health check, and a retry. */
@Composable
private fun KanbanOffline(diagnostics: SyncDiagnostics?, onRetry: () -> Unit) {
    // Without diagnostics, only the status, the failure text and the retry are shown.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        StatusPill(stringResource(R.string.kanban_offline), Muted)
        Text(stringResource(R.string.kanban_cant_load), color = Color.White, fontWeight = FontWeight.SemiBold)
        diagnostics?.let {
            Text(stringResource(R.string.kanban_channels), color = Accent, fontWeight = FontWeight.SemiBold)
            EndpointRow(stringResource(R.string.diag_desktop), it.localDesktop)
            EndpointRow(stringResource(R.string.kanban_row_cloud), it.cloudSync)
        }
        TextButton(onClick = onRetry) { Text(stringResource(R.string.common_retry), color = Accent) }
    }
}

/** The gateway the board's changes go through: the direct instance first, the cloud behind it. */
internal fun kanbanGateway(context: Context, directInstance: ComputeInstance?, account: CloudAccount?): HttpZalsaZaGateway =
    gatewayFor(profileForInstance(directInstance, account?.accessToken), account, context)

/** A card's tags by the board's issue-tag links; a card made here since the last load has only its own ids. */
private fun KanbanBoard.tagsOf(issue: IssueSummary): List<TagOption> =
    issueTags.filter { it.issueId == issue.id }.map { it.tagId }.ifEmpty { issue.tagIds }
        .mapNotNull { id -> tags.firstOrNull { it.id == id } }

/**
 * The first link for the card decides the workspace; the result is null when there is no link or
 * the linked workspace is not on the board. For example, a link to "w2" with no workspace "w2"
 * loaded gives null.
 */
private fun KanbanBoard.workspaceOf(issue: IssueSummary): WorkspaceSummary? =
    workspaceLinks.firstOrNull { it.issueId == issue.id }?.let { link -> workspaces.firstOrNull { it.id == link.workspaceId } }

/**
 * The reverse lookup: the first link naming the workspace gives the card, or null if that card is
 * not loaded.
 */
private fun KanbanBoard.issueOf(workspace: WorkspaceSummary): IssueSummary? =
    workspaceLinks.firstOrNull { it.workspaceId == workspace.id }?.let { link -> issues.firstOrNull { it.id == link.issueId } }
