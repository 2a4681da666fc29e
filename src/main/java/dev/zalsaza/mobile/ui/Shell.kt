/*
 * Builds the app's main screen: a bottom navigation bar, the content area, a header, a sync alert
 * banner and a diagnostics dialog listing endpoints and instances. The selected tab is kept as a
 * Section ordinal in a shared MutableIntState, which the bar writes and MainContent passes on to
 * the section content. BottomBarContent and MainContent return composable lambdas rather than
 * drawing directly, so a caller can plug them into scaffold slots; MainContent's lambda receives
 * the scaffold padding. SyncDiagnostics severity drives the header pill, the banner colour and the
 * dialog's endpoint rows, and showInstancesModalState decides whether the dialog is drawn.
 */
package dev.zalsaza.mobile.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.zalsaza.mobile.R
import dev.zalsaza.mobile.data.CloudAuthClient
import dev.zalsaza.mobile.model.CloudAccount
import dev.zalsaza.mobile.model.ComputeInstance
import dev.zalsaza.mobile.model.EndpointHealth
import dev.zalsaza.mobile.model.HealthSeverity
import dev.zalsaza.mobile.model.KanbanBoard
import dev.zalsaza.mobile.model.SyncDiagnostics
import kotlinx.coroutines.CoroutineScope


/** The five tabs; choosing one moves the selected section. */
internal fun BottomBarContent(
    selectedSectionState: MutableIntState,
): @Composable () -> Unit = {
    NavigationBar(containerColor = Surface) {
        // Tabs follow the declaration order of Section.entries. Both `when` blocks are expressions
        // over the enum, so they must cover every entry: a new Section fails to compile until it
        // has a label and an icon here.
        Section.entries.forEach { section ->
            val label = stringResource(
                when (section) {
                    Section.OVERVIEW -> R.string.nav_overview
                    Section.KANBAN -> R.string.nav_kanban
                    Section.ACTIVITY -> R.string.nav_activity
                    Section.CONSOLE -> R.string.nav_console
                    Section.DEVICE -> R.string.nav_device
                },
            )
            // Selection is compared and stored by ordinal, so reordering the enum changes which
            // tab a stored value selects. For example, a stored 1 means whatever entry is second,
            // currently KANBAN.
            NavigationBarItem(
                selected = selectedSectionState.intValue == section.ordinal,
                onClick = { selectedSectionState.intValue = section.ordinal },
                icon = {
                    Icon(
                        when (section) {
                            Section.OVERVIEW -> Icons.Outlined.Home
                            Section.KANBAN -> Icons.Outlined.Dashboard
                            Section.ACTIVITY -> Icons.Outlined.History
                            Section.CONSOLE -> Icons.Outlined.Terminal
                            Section.DEVICE -> Icons.Outlined.PhoneAndroid
                        },
                        contentDescription = null,
                    )
                },
                label = { Text(label) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = Background,
                    selectedTextColor = Accent,
                    indicatorColor = Accent,
                    unselectedIconColor = Muted,
                    unselectedTextColor = Muted,
                ),
            )
        }
    }
}

/** The scaffold's content: the selected section, and the instances dialog when it is open. */
internal fun MainContent(
    initialPairingPayload: String,
    syncSourceState: MutableState<String>,
    runHealthCheck: () -> Unit,
    initialWorkspaceId: String,
    boardState: MutableState<KanbanBoard?>,
    selectedSectionState: MutableIntState,
    isBoardLoadingState: MutableState<Boolean>,
    isHealthCheckingState: MutableState<Boolean>,
    diagnosticsState: MutableState<SyncDiagnostics?>,
    showInstancesModalState: MutableState<Boolean>,
    scope: CoroutineScope,
    authClient: CloudAuthClient,
    accountState: MutableState<CloudAccount?>,
    refreshTriggerState: MutableIntState,
    directInstanceState: MutableState<ComputeInstance?>,
    pairingVersionState: MutableIntState,
    syncMessageState: MutableState<String>,
    @Suppress("UNUSED_PARAMETER") context: Context,
) : @Composable (PaddingValues) -> Unit = { padding ->
    ZalsaZaMobileAppContent(
        padding,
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
    )
    if (showInstancesModalState.value) {
        // Drawn after the section content in the same lambda, and only while the flag is true. A
        // null board gives an empty instance list. The trailing lambda is the dismiss callback,
        // and clearing the flag there is the only way the dialog closes from here.
        InstancesDialog(
            diagnosticsState.value,
            boardState.value?.instances.orEmpty(),
            directInstanceState.value,
            isHealthCheckingState.value,
            runHealthCheck,
        ) { showInstancesModalState.value = false }
    }
}

/** Title of the section, connection state, one busy state and the health severity. */
@Composable
internal fun AppHeader(
    section: Section,
    isConnected: Boolean,
    isBusy: Boolean,
    severity: HealthSeverity,
    onOpenInstances: () -> Unit,
) {
    // Tapping anywhere on the header row opens the instances dialog, not just the status pill.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpenInstances),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Weight 1f gives the title column all the remaining width, which pushes the spinner and
        // pill to the end of the row.
        Column(Modifier.weight(1f)) {
            Text(stringResource(R.string.app_name_header), color = Accent, style = MaterialTheme.typography.labelMedium)
            Text(section.title, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        }
        if (isBusy) CircularProgressIndicator(Modifier.size(18.dp), color = Accent, strokeWidth = 2.dp)
        // Severity outranks connection state. ERROR or WARNING shows its pill even when connected,
        // and the connected or disconnected pill appears only when severity is OK. For example,
        // WARNING with isConnected true shows the amber cloud-warning pill.
        when (severity) {
            HealthSeverity.ERROR -> StatusPill(stringResource(R.string.header_status_error), Red)
            HealthSeverity.WARNING -> StatusPill(stringResource(R.string.header_status_cloud_warning), Amber)
            HealthSeverity.OK -> if (isConnected) {
                StatusPill(stringResource(R.string.common_connected), Green)
            } else {
                StatusPill(stringResource(R.string.common_disconnected), Muted)
            }
        }
    }
}

/** Shown while sync health is degraded: retry the check, reconnect the account, open the instances. */
@Composable
internal fun SyncAlertBanner(
    diagnostics: SyncDiagnostics,
    isChecking: Boolean,
    onRetry: () -> Unit,
    onReconnect: () -> Unit,
    onOpenInstances: () -> Unit,
) {
    // Any severity other than ERROR is drawn amber, including OK if the banner is shown in that
    // state.
    val color = if (diagnostics.severity == HealthSeverity.ERROR) Red else Amber
    // The background is the severity colour at 12% alpha under a 12dp rounded shape.
    Column(
        Modifier
            .fillMaxWidth()
            .background(color.copy(alpha = 0.12f), RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The server-supplied alertTitle wins when present; otherwise a generic title is picked by
        // severity.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Icon(Icons.Outlined.Warning, contentDescription = null, tint = color, modifier = Modifier.size(16.dp))
            Text(
                diagnostics.alertTitle ?: stringResource(
                    if (diagnostics.severity == HealthSeverity.ERROR) R.string.alert_sync_error else R.string.alert_sync_warning,
                ),
                color = color,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // The message line is left out entirely when alertMessage is null.
        diagnostics.alertMessage?.let { Text(it, color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.bodySmall) }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Retry is disabled while a check is running and its label switches to the checking
            // text, so this button cannot start a second check while one is in progress.
            TextButton(onClick = onRetry, enabled = !isChecking) {
                Text(stringResource(if (isChecking) R.string.diag_checking else R.string.common_retry), color = Accent)
            }
            // Reconnect and details have no busy guard and are always enabled.
            TextButton(onClick = onReconnect) { Text(stringResource(R.string.alert_reconnect_account), color = Accent) }
            TextButton(onClick = onOpenInstances) { Text(stringResource(R.string.common_details), color = Accent) }
        }
    }
}

/** Endpoints of the last health check, the cloud instances with their leases, and the board's instances. */
@Composable
internal fun InstancesDialog(
    diagnostics: SyncDiagnostics?,
    instances: List<ComputeInstance>,
    directInstance: ComputeInstance?,
    isChecking: Boolean,
    onRunCheck: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Dismissing by tapping outside and pressing the close button both go through onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Surface,
        title = {
            Column {
                Text(stringResource(R.string.diag_title), color = Color.White)
                Text(stringResource(R.string.diag_subtitle), color = Muted, style = MaterialTheme.typography.bodySmall)
            }
        },
        text = {
            Column(
                Modifier
                    .heightIn(max = 480.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(stringResource(R.string.diag_channels), color = Accent, fontWeight = FontWeight.SemiBold)
                // With no diagnostics yet, a checking status replaces the endpoint rows. This
                // depends only on diagnostics being null, not on isChecking.
                if (diagnostics == null) {
                    Text(stringResource(R.string.diag_checking_status), color = Muted)
                } else {
                    // The active method line appears only when it is non-blank.
                    diagnostics.activeMethod.takeIf { it.isNotBlank() }?.let { Text(it, color = Color.White) }
                    EndpointRow(stringResource(R.string.diag_desktop), diagnostics.localDesktop)
                    EndpointRow(stringResource(R.string.diag_cloud), diagnostics.cloudSync)
                    EndpointRow(stringResource(R.string.diag_tailcat), diagnostics.tailcat)
                    EndpointRow(stringResource(R.string.diag_mem0_desktop), diagnostics.mem0)
                    EndpointRow(stringResource(R.string.diag_mem0_cloud), diagnostics.mem0Cloud)
                }
                Text(stringResource(R.string.diag_cloud_instances), color = Accent, fontWeight = FontWeight.SemiBold)
                // Null diagnostics yields an empty list, so the "no instances" line shows beside
                // the checking status.
                val cloudInstances = diagnostics?.cloudInstances.orEmpty()
                if (cloudInstances.isEmpty()) Text(stringResource(R.string.diag_no_instances), color = Muted)
                cloudInstances.forEach { instance ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Column(Modifier.weight(1f)) {
                            Text(instance.name, color = Color.White)
                            // Builds a line such as "kind · Leases: 3 · " followed by the
                            // active-count string formatted with activeLeases.
                            Text(
                                "${instance.kind} · ${stringResource(R.string.diag_leases)}: ${instance.totalLeases} · " +
                                    stringResource(R.string.diag_active_count, instance.activeLeases),
                                color = Muted,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        StatusPill(
                            stringResource(if (instance.online) R.string.common_online else R.string.common_offline),
                            if (instance.online) Green else Muted,
                        )
                    }
                }
                // Unlike the cloud section, the board's instance section is omitted entirely when
                // the list is empty, heading included.
                if (instances.isNotEmpty()) {
                    Text(stringResource(R.string.diag_active_instances), color = Accent, fontWeight = FontWeight.SemiBold)
                    instances.forEach { instance ->
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(instance.name, color = Color.White, modifier = Modifier.weight(1f))
                            // Marks the board instance whose instanceId equals the direct
                            // instance's.
                            if (instance.instanceId == directInstance?.instanceId) {
                                StatusPill(stringResource(R.string.diag_instance_direct), Accent)
                            }
                            // The status text is shown as received. Only the exact string "online"
                            // is green; any other value, including other casing, is muted.
                            StatusPill(instance.status, if (instance.status == "online") Green else Muted)
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onRunCheck, enabled = !isChecking) {
                // Disabled while a check runs, matching the banner's retry button.
                Text(stringResource(if (isChecking) R.string.diag_checking else R.string.diag_run_check), color = Accent)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.diag_close), color = Muted) }
        },
    )
}

/**
 * Shows one endpoint as its label and health message, with an online or offline pill. Offline is
 * red here, whereas an offline cloud instance in the dialog is muted.
 */
@Composable
internal fun EndpointRow(label: String, health: EndpointHealth) {
    Box(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Column(Modifier.weight(1f)) {
                Text(label, color = Color.White, fontWeight = FontWeight.Medium)
                Text(health.message, color = Muted, style = MaterialTheme.typography.bodySmall)
            }
            StatusPill(
                stringResource(if (health.isOnline) R.string.common_online else R.string.common_offline),
                if (health.isOnline) Green else Red,
            )
        }
    }
}
