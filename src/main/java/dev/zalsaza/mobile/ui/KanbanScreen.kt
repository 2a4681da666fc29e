package dev.zalsaza.mobile.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import dev.zalsaza.mobile.model.CloudAccount
import dev.zalsaza.mobile.model.ComputeInstance
import dev.zalsaza.mobile.model.KanbanBoard
import dev.zalsaza.mobile.model.SyncDiagnostics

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
    Text("kanban")
}
