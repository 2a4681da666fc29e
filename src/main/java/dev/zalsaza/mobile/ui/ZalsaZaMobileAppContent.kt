/*
 * Lays out the main app area as a padded vertical column: a header, an optional sync alert banner,
 * and then one section screen picked by the index in selectedSection. All state lives in
 * MutableState holders owned by the caller. This composable reads those holders to feed the child
 * screens, and passes them callbacks that write back into the same holders. Many of these
 * callbacks increment refreshTrigger, a counter shared with the caller.
 */
package dev.zalsaza.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.zalsaza.mobile.data.CloudAuthClient
import dev.zalsaza.mobile.model.CloudAccount
import dev.zalsaza.mobile.model.ComputeInstance
import dev.zalsaza.mobile.model.HealthSeverity
import dev.zalsaza.mobile.model.KanbanBoard
import dev.zalsaza.mobile.model.SyncDiagnostics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Suppress("LongMethod", "LongParameterList")
@Composable
internal fun ZalsaZaMobileAppContent(
    padding: PaddingValues,
    initialPairingPayload: String,
    syncSource: MutableState<String>,
    runHealthCheck: () -> Unit,
    initialWorkspaceId: String,
    board: MutableState<KanbanBoard?>,
    selectedSection: MutableIntState,
    isBoardLoading: MutableState<Boolean>,
    isHealthChecking: MutableState<Boolean>,
    diagnostics: MutableState<SyncDiagnostics?>,
    showInstancesModal: MutableState<Boolean>,
    scope: CoroutineScope,
    authClient: CloudAuthClient,
    account: MutableState<CloudAccount?>,
    refreshTrigger: MutableIntState,
    directInstance: MutableState<ComputeInstance?>,
    pairingVersion: MutableIntState,
    syncMessage: MutableState<String>,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(modifier = Modifier.height(18.dp))
        // Connection is judged only by whether a board is present, not by the account or the
        // diagnostics.
        val isConnected = board.value != null
        // Section.entries is indexed directly, so selectedSection must stay within 0 until
        // entries.size or this throws. The busy flag is true while either loading or a health
        // check runs. A null diagnostics value is treated as OK severity.
        AppHeader(
            Section.entries[selectedSection.intValue],
            isConnected,
            isBoardLoading.value || isHealthChecking.value,
            diagnostics.value?.severity ?: HealthSeverity.OK,
            remember { { showInstancesModal.value = true } },
        )
        Spacer(modifier = Modifier.height(10.dp))
        // With null diagnostics nothing is drawn here. The spacer sits inside the severity check,
        // so no extra gap appears when health is OK.
        diagnostics.value?.let { diag ->
            // Only surface the alert banner when sync health is degraded
            if (diag.severity != HealthSeverity.OK) {
                SyncAlertBanner(
                    diag,
                    isHealthChecking.value,
                    runHealthCheck,
                    {
                        // The account is refreshed only when one is signed in, and the counter is
                        // bumped after that call returns. If refreshAccount throws, the increment
                        // is skipped.
                        scope.launch {
                            account.value?.let { current -> account.value = authClient.refreshAccount(current) }
                            refreshTrigger.intValue += 1
                        }
                    },
                    remember { { showInstancesModal.value = true } },
                )
                Spacer(modifier = Modifier.height(10.dp))
            }
        }
        // The else branch renders nothing for any Section entry not listed here.
        when (Section.entries[selectedSection.intValue]) {
            Section.OVERVIEW -> {
                // Instances here come from the board, so the list is empty while the board is
                // null. For example, selecting a new source stores it and then bumps
                // refreshTrigger once.
                OverviewScreen(
                    initialPairingPayload,
                    account.value,
                    isConnected,
                    isBoardLoading.value,
                    directInstance.value,
                    board.value?.instances ?: emptyList(),
                    syncSource.value,
                    remember(syncSource) {
                        { source: String ->
                            syncSource.value = source
                            refreshTrigger.intValue += 1
                        }
                    },
                    board.value,
                    diagnostics.value,
                    isHealthChecking.value,
                    runHealthCheck,
                    remember { { updated: CloudAccount? -> account.value = updated } },
                    remember {
                        {
                            // Pairing bumps both counters: pairingVersion for the new pairing, and
                            // refreshTrigger for a reload.
                            pairingVersion.intValue += 1
                            refreshTrigger.intValue += 1
                        }
                    },
                )
            }
            Section.KANBAN -> {
                // The setter callbacks write straight into board, syncMessage and directInstance.
                // This lets KanbanScreen replace shared state that the other sections also read.
                KanbanScreen(
                    board.value,
                    isBoardLoading.value,
                    syncMessage.value,
                    account.value,
                    directInstance.value,
                    diagnostics.value,
                    {
                        // This lambda is not remembered, so a new instance is passed on each
                        // recomposition. It bumps the refresh counter before starting the health
                        // check.
                        scope.launch {
                            refreshTrigger.intValue += 1
                            runHealthCheck()
                        }
                    },
                    remember { { updated: KanbanBoard? -> board.value = updated } },
                    remember { { message: String -> syncMessage.value = message } },
                    remember { { instance: ComputeInstance? -> directInstance.value = instance } },
                    initialWorkspaceId,
                )
            }
            Section.ACTIVITY -> {
                // Activity gets only the board and the latest sync message, with no callbacks.
                ActivityScreen(board.value, syncMessage.value)
            }
            Section.CONSOLE -> {
                // Unlike Overview, the instance list here comes from diagnostics.cloudInstances,
                // and it is empty until diagnostics exist.
                ConsoleScreen(
                    board.value,
                    account.value,
                    directInstance.value,
                    diagnostics.value?.cloudInstances ?: emptyList(),
                )
            }
            Section.DEVICE -> {
                // Device receives only the account and the direct instance, both possibly null.
                DeviceScreen(account.value, directInstance.value)
            }
            else -> Unit
        }
    }
}
