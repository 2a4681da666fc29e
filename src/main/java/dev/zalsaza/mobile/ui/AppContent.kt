package dev.zalsaza.mobile.ui

import android.content.Context
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import dev.zalsaza.mobile.data.CloudAuthClient
import dev.zalsaza.mobile.model.CloudAccount
import dev.zalsaza.mobile.model.ComputeInstance
import dev.zalsaza.mobile.model.KanbanBoard
import dev.zalsaza.mobile.model.SyncDiagnostics
import kotlinx.coroutines.CoroutineScope

/**
 * Root composable content: a scaffold whose bottom bar and main content share the same
 * selected-section state, so choosing a tab in the bar switches the content.
 */
internal class AppContent(
    private val selectedSectionState: androidx.compose.runtime.MutableIntState,
    private val initialPairingState: String,
    private val syncSourceState: androidx.compose.runtime.MutableState<String>,
    private val runHealthCheck: () -> Unit,
    private val initialWorkspaceId: String,
    private val boardState: androidx.compose.runtime.MutableState<KanbanBoard?>,
    private val isBoardLoadingState: androidx.compose.runtime.MutableState<Boolean>,
    private val isHealthCheckingState: androidx.compose.runtime.MutableState<Boolean>,
    private val diagnosticsState: androidx.compose.runtime.MutableState<SyncDiagnostics?>,
    private val showInstancesModalState: androidx.compose.runtime.MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val authClient: CloudAuthClient,
    private val accountState: androidx.compose.runtime.MutableState<CloudAccount?>,
    private val refreshTriggerState: androidx.compose.runtime.MutableIntState,
    private val directInstanceState: androidx.compose.runtime.MutableState<ComputeInstance?>,
    private val pairingVersionState: androidx.compose.runtime.MutableIntState,
    private val syncMessageState: androidx.compose.runtime.MutableState<String>,
    private val context: Context
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Every state holder is passed straight through to the main content, which receives the
        // same state objects it was given here.
        Scaffold(
            bottomBar = BottomBarContent(selectedSectionState),
            containerColor = Background,
            content = MainContent(
                initialPairingState,
                syncSourceState,
                runHealthCheck,
                initialWorkspaceId,
                boardState,
                selectedSectionState,
                isBoardLoadingState,
                isHealthCheckingState,
                diagnosticsState,
                showInstancesModalState,
                scope,
                authClient,
                accountState,
                refreshTriggerState,
                directInstanceState,
                pairingVersionState,
                syncMessageState,
                context
            )
        )
    }
}
