/*
 * Builds the app's top-level screen as a composable function object: a Scaffold whose bottom bar
 * and main content are both built from state holders handed in at construction. The
 * selected-section state goes to both the bottom bar and MainContent, so a section picked in one
 * is seen by the other. Every other argument is forwarded unchanged into MainContent, and
 * AppContent itself reads or writes no state.
 */
package dev.zalsaza.mobile.ui

import android.content.Context
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import dev.zalsaza.mobile.data.CloudAuthClient
import dev.zalsaza.mobile.model.CloudAccount
import dev.zalsaza.mobile.model.ComputeInstance
import dev.zalsaza.mobile.model.KanbanBoard
import dev.zalsaza.mobile.model.SyncDiagnostics
import kotlinx.coroutines.CoroutineScope

internal class AppContent(
    private val selectedSectionState: MutableIntState,
    private val initialPairingPayload: String,
    private val syncSourceState: MutableState<String>,
    private val runHealthCheck: () -> Unit,
    private val initialWorkspaceId: String,
    private val boardState: MutableState<KanbanBoard?>,
    private val isBoardLoadingState: MutableState<Boolean>,
    private val isHealthCheckingState: MutableState<Boolean>,
    private val diagnosticsState: MutableState<SyncDiagnostics?>,
    private val showInstancesModalState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val authClient: CloudAuthClient,
    private val accountState: MutableState<CloudAccount?>,
    private val refreshTriggerState: MutableIntState,
    private val directInstanceState: MutableState<ComputeInstance?>,
    private val pairingVersionState: MutableIntState,
    private val syncMessageState: MutableState<String>,
    private val context: Context
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // MainContent's arguments are positional, and several share a type (three
        // MutableState<Boolean>, three MutableIntState, two MutableState<String>, two String), so
        // swapping two of the same type still compiles but wires the wrong state.
        Scaffold(
            bottomBar = BottomBarContent(selectedSectionState),
            containerColor = Background,
            content = MainContent(
                initialPairingPayload,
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
