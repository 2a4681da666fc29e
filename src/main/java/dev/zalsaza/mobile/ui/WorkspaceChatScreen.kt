package dev.zalsaza.mobile.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import dev.zalsaza.mobile.model.CloudAccount
import dev.zalsaza.mobile.model.ConnectionProfile
import dev.zalsaza.mobile.model.IssueSummary
import dev.zalsaza.mobile.model.KanbanBoard
import dev.zalsaza.mobile.model.WorkspaceSummary

@Composable
internal fun WorkspaceChatScreen(
    workspace: WorkspaceSummary,
    issue: IssueSummary?,
    board: KanbanBoard,
    connectionProfile: ConnectionProfile,
    account: CloudAccount,
    onBack: () -> Unit,
) {
    Text("chat")
}
