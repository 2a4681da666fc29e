package dev.zalsaza.mobile

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import dev.zalsaza.mobile.data.CloudAuthClient
import dev.zalsaza.mobile.data.KanbanBoardLoader
import dev.zalsaza.mobile.data.SyncHealthChecker
import dev.zalsaza.mobile.model.CloudAccount
import dev.zalsaza.mobile.model.ComputeInstance
import dev.zalsaza.mobile.model.KanbanBoard
import dev.zalsaza.mobile.model.SyncDiagnostics
import dev.zalsaza.mobile.model.SyncSources
import dev.zalsaza.mobile.ui.AppContent
import dev.zalsaza.mobile.ui.Accent
import dev.zalsaza.mobile.ui.Background
import dev.zalsaza.mobile.ui.BoardSetter
import dev.zalsaza.mobile.ui.DaemonProbeLauncher
import dev.zalsaza.mobile.ui.SelectedSectionInitializer
import dev.zalsaza.mobile.ui.Surface
import dev.zalsaza.mobile.ui.SyncMessageSetter
import dev.zalsaza.mobile.ui.pairedInstance
import dev.zalsaza.mobile.ui.performHealthCheck
import dev.zalsaza.mobile.ui.gatewayFor
import dev.zalsaza.mobile.ui.profileForSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Starts the app: the cloud account, the health checker, the board of the chosen sync source
 * (reloaded whenever the refresh trigger moves or the account changes), the daemon probe and the
 * shell. A launching intent may carry a pairing payload and a workspace to open.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val authClient = CloudAuthClient(this)
        val checker = SyncHealthChecker(this)
        val initialPairingPayload = intent?.getStringExtra(EXTRA_PAIRING_PAYLOAD)
            ?: intent?.data?.getQueryParameter(EXTRA_PAIRING_PAYLOAD).orEmpty()
        val initialWorkspaceId = intent?.getStringExtra(EXTRA_WORKSPACE_ID)
            ?: intent?.data?.getQueryParameter(EXTRA_WORKSPACE_ID).orEmpty()
        setContent {
            // Work launched here writes the screens' state, so it resumes on the main thread.
            val scope = rememberCoroutineScope { Dispatchers.Main }
            val selectedSection = remember { SelectedSectionInitializer() }
            val syncSource = remember { mutableStateOf(SyncSources.AUTO) }
            val board = remember { mutableStateOf<KanbanBoard?>(null) }
            val isBoardLoading = remember { mutableStateOf(false) }
            val isHealthChecking = remember { mutableStateOf(false) }
            val diagnostics = remember { mutableStateOf<SyncDiagnostics?>(null) }
            val showInstancesModal = remember { mutableStateOf(false) }
            val account = remember { mutableStateOf<CloudAccount?>(authClient.currentAccount()) }
            val refreshTrigger = remember { mutableIntStateOf(0) }
            val directInstance = remember { mutableStateOf<ComputeInstance?>(pairedInstance(this)) }
            val pairingVersion = remember { mutableIntStateOf(0) }
            val syncMessage = remember { mutableStateOf("") }
            val runHealthCheck: () -> Unit = remember {
                {
                    scope.launch { performHealthCheck(checker, isHealthChecking, account, directInstance, diagnostics) }
                }
            }

            LaunchedEffect(Unit) {
                DaemonProbeLauncher(scope, this@MainActivity, runHealthCheck, directInstance, refreshTrigger).invoke()
            }
            // A new pairing is kept by the overview; take it up as the direct instance and check it.
            LaunchedEffect(pairingVersion.intValue) {
                if (pairingVersion.intValue > 0) pairedInstance(this@MainActivity)?.let {
                    directInstance.value = it
                    runHealthCheck()
                }
            }
            LaunchedEffect(refreshTrigger.intValue, account.value?.accessToken) {
                isBoardLoading.value = true
                val profile = profileForSource(syncSource.value, directInstance.value, account.value, board.value?.instances.orEmpty())
                val gateway = gatewayFor(profile, account.value, this@MainActivity)
                KanbanBoardLoader(gateway).load()
                    .onSuccess {
                        BoardSetter(board).invoke(it)
                        SyncMessageSetter(syncMessage).invoke(getString(R.string.kanban_sync_ok_count, it.issues.size))
                    }
                    .onFailure {
                        board.value = null
                        SyncMessageSetter(syncMessage).invoke(
                            it.message?.let { reason -> getString(R.string.kanban_sync_failed, reason) }
                                ?: getString(R.string.kanban_sync_failed_generic),
                        )
                    }
                isBoardLoading.value = false
            }

            MaterialTheme(colorScheme = darkColorScheme(primary = Accent, background = Background, surface = Surface)) {
                remember {
                    AppContent(
                        selectedSection,
                        initialPairingPayload,
                        syncSource,
                        runHealthCheck,
                        initialWorkspaceId,
                        board,
                        isBoardLoading,
                        isHealthChecking,
                        diagnostics,
                        showInstancesModal,
                        scope,
                        authClient,
                        account,
                        refreshTrigger,
                        directInstance,
                        pairingVersion,
                        syncMessage,
                        this@MainActivity,
                    )
                }.invoke()
            }
        }
    }

    companion object {
        const val EXTRA_PAIRING_PAYLOAD = "pairing_payload"
        const val EXTRA_WORKSPACE_ID = "workspace_id"
    }
}
