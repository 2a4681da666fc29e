package dev.zalsaza.mobile.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import dev.zalsaza.mobile.model.CloudAccount
import dev.zalsaza.mobile.model.ComputeInstance
import dev.zalsaza.mobile.model.KanbanBoard
import dev.zalsaza.mobile.model.SyncDiagnostics

@Composable
internal fun OverviewScreen(
    initialPairingState: String,
    account: CloudAccount?,
    isConnected: Boolean,
    isBoardLoading: Boolean,
    directInstance: ComputeInstance?,
    instances: List<ComputeInstance>,
    syncSource: String,
    onSyncSourceChange: (String) -> Unit,
    board: KanbanBoard?,
    diagnostics: SyncDiagnostics?,
    isHealthChecking: Boolean,
    runHealthCheck: () -> Unit,
    onAccountChanged: (CloudAccount?) -> Unit,
    onRepair: () -> Unit,
) {
    Text("overview")
}
