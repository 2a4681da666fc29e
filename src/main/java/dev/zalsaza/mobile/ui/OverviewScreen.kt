/*
 * Builds the home tab as a column of cards for the account, pairing, sync source, diagnostics and
 * board activity. Pairing text is routed by shape: text that parses as a JSON object is claimed
 * from a desktop through LocalPairingClient, and any other text goes to CloudAuthClient as a cloud
 * pairing. A payload passed in at launch is paired once per process, guarded by a top-level
 * variable that outlives the composable. Sign-in counts as successful only when
 * signInAndStoreAccount has bumped a counter. The last card works out counts and recent runs from
 * the board's statuses and the executions of its workspace contexts.
 */
package dev.zalsaza.mobile.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.zalsaza.mobile.R
import dev.zalsaza.mobile.data.CloudAuthClient
import dev.zalsaza.mobile.data.LocalPairingClient
import dev.zalsaza.mobile.data.SyncHealthChecker
import dev.zalsaza.mobile.model.CloudAccount
import dev.zalsaza.mobile.model.ComputeInstance
import dev.zalsaza.mobile.model.KanbanBoard
import dev.zalsaza.mobile.model.SyncDiagnostics
import dev.zalsaza.mobile.model.SyncSources
import java.io.IOException
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/** A lighter red, for error text on the dark cards. */
private val ErrorText = Color(0xFFF87171)

/** The launch payload already claimed in this process, so coming back to the tab does not claim it again. */
private var claimedInitialPairing: String? = null

/**
 * The home tab: the cloud account, pairing (a desktop's JSON payload, or "user:fingerprint" for the
 * cloud), the sync source, the connection diagnostics and the board's numbers and recent runs.
 */
@Composable
internal fun OverviewScreen(
    initialPairingPayload: String,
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
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The auth client is created once and kept while the screen stays in composition.
    val authClient = remember { CloudAuthClient(context) }
    // signInAndStoreAccount writes these; the new account is then reported to the activity.
    val accountState = remember(account) { mutableStateOf(account) }
    // signInAndStoreAccount is expected to bump this on success. Because accountState is keyed on
    // `account`, it resets to the activity's account whenever that parameter changes.
    val signInTrigger = remember { mutableIntStateOf(0) }
    val isSigningIn = remember { mutableStateOf(false) }
    val accountMessage = remember { mutableStateOf<String?>(null) }
    // This is remembered without a key, so a later initialPairingPayload does not refill the
    // field; only the launch effect uses the new value.
    val payload = remember { mutableStateOf(initialPairingPayload) }
    val isPairing = remember { mutableStateOf(false) }
    // The pairing outcome and whether it succeeded.
    val pairMessage = remember { mutableStateOf<Pair<String, Boolean>?>(null) }

    // Each call starts its own coroutine. isPairing only disables the button, so the launch path
    // can still run alongside a manual pair.
    val pair: (String) -> Unit = { raw ->
        scope.launch {
            val text = raw.trim()
            isPairing.value = true
            pairMessage.value = null
            // runCatching covers both a parse failure and jsonObject rejecting a non-object. A
            // JSON array or plain text therefore falls through to the cloud branch.
            if (runCatching { Json.parseToJsonElement(text).jsonObject }.isSuccess) {
                // The desktop URL is the direct instance's tailcat endpoint; when there is no
                // instance or no endpoint, the first local candidate is used.
                val desktopUrl = directInstance?.tailcatEndpoint ?: SyncHealthChecker.LOCAL_CANDIDATES.first()
                LocalPairingClient(context).claim(text, desktopUrl)
                    .onSuccess {
                        // A desktop success sets no message here; the saved instance is picked up
                        // through onRepair.
                        savePairedInstance(context, it)
                        payload.value = ""
                        onRepair()
                    }
                    .onFailure { pairMessage.value = pairFailure(context, it) to false }
            } else {
                // Anything else must be a cloud pair payload; completeMobilePairing refuses other text.
                authClient.completeMobilePairing(text)
                    .onSuccess {
                        payload.value = ""
                        onAccountChanged(it)
                        pairMessage.value = context.getString(R.string.overview_pair_mobile_ok) to true
                        // The health check follows so the diagnostics show the newly linked cloud
                        // account.
                        runHealthCheck()
                    }
                    .onFailure {
                        // An IllegalArgumentException means the text was refused as a pair
                        // payload, not that a connection failed.
                        pairMessage.value = if (it is IllegalArgumentException) {
                            context.getString(R.string.overview_pair_invalid)
                        } else {
                            context.getString(R.string.overview_pair_failed, it.message ?: context.getString(R.string.overview_unknown_error))
                        } to false
                    }
            }
            // Reset once either branch has finished, whatever the outcome.
            isPairing.value = false
        }
    }
    LaunchedEffect(initialPairingPayload) {
        // The same payload is claimed only once per process, while a different launch payload is
        // still claimed.
        if (initialPairingPayload.isNotBlank() && claimedInitialPairing != initialPairingPayload) {
            claimedInitialPairing = initialPairingPayload
            pair(initialPairingPayload)
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        OverviewCard(stringResource(R.string.overview_account)) {
            val current = accountState.value
            if (current == null) {
                Text(stringResource(R.string.overview_account_none), color = Muted)
                Button(
                    onClick = {
                        scope.launch {
                            isSigningIn.value = true
                            accountMessage.value = null
                            // Success is detected by the counter changing, not by accountState,
                            // which may already hold a value.
                            val before = signInTrigger.intValue
                            signInAndStoreAccount(authClient, accountState, signInTrigger)
                            isSigningIn.value = false
                            if (signInTrigger.intValue != before) {
                                // The account reported is whatever signInAndStoreAccount wrote
                                // into accountState.
                                onAccountChanged(accountState.value)
                                runHealthCheck()
                            } else {
                                accountMessage.value = context.getString(R.string.overview_login_failed)
                            }
                        }
                    },
                    enabled = !isSigningIn.value,
                    colors = ButtonDefaults.buttonColors(containerColor = Accent),
                ) {
                    if (isSigningIn.value) CircularProgressIndicator(Modifier.size(16.dp), color = Background, strokeWidth = 2.dp)
                    else Text(stringResource(R.string.overview_sign_in), color = Background)
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Column(Modifier.weight(1f)) {
                        Text(current.displayName, color = Color.White, fontWeight = FontWeight.SemiBold)
                        Text(current.email, color = Muted, style = MaterialTheme.typography.bodySmall)
                    }
                    StatusPill(stringResource(R.string.overview_account_connected), Green)
                }
                // The 401 hint shows only when the last cloud health check flagged an
                // authorization error.
                if (diagnostics?.cloudSync?.isAuthError == true) Text(stringResource(R.string.overview_auth_401), color = ErrorText)
                // Sign-out clears the local state first and then reports null to the activity.
                OutlinedButton(onClick = {
                    authClient.signOut()
                    accountState.value = null
                    accountMessage.value = context.getString(R.string.overview_signed_out)
                    onAccountChanged(null)
                }) { Text(stringResource(R.string.overview_sign_out), color = Color.White) }
            }
            accountMessage.value?.let { Text(it, color = Muted, style = MaterialTheme.typography.bodySmall) }
        }

        OverviewCard(null) {
            // The paired desktop block only shows for a direct instance that uses the tailcat
            // transport.
            directInstance?.takeIf { it.transport == ComputeInstance.TRANSPORT_TAILCAT }?.let { paired ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(paired.name, color = Color.White, modifier = Modifier.weight(1f))
                    StatusPill(stringResource(R.string.overview_paired), Green)
                }
                paired.tailcatEndpoint?.let { Text(it, color = Muted, style = MaterialTheme.typography.bodySmall) }
            }
            OutlinedTextField(
                value = payload.value,
                onValueChange = { payload.value = it },
                label = { Text(stringResource(R.string.overview_scan_prompt)) },
                modifier = Modifier.fillMaxWidth(),
            )
            // The button stays disabled for blank text and while a pairing is running.
            Button(
                onClick = { pair(payload.value) },
                enabled = payload.value.isNotBlank() && !isPairing.value,
                colors = ButtonDefaults.buttonColors(containerColor = Accent),
            ) {
                if (isPairing.value) CircularProgressIndicator(Modifier.size(16.dp), color = Background, strokeWidth = 2.dp)
                else Text(stringResource(R.string.overview_pair_desktop), color = Background)
            }
            // Green marks a success and ErrorText a failure, following the flag stored with the
            // text.
            pairMessage.value?.let { (text, ok) -> Text(text, color = if (ok) Green else ErrorText, style = MaterialTheme.typography.bodySmall) }
        }

        OverviewCard(stringResource(R.string.overview_sync_source)) {
            // Selection is a plain string comparison, so exactly one row is marked only when
            // syncSource matches one of these values.
            SourceRow(stringResource(R.string.overview_source_auto), stringResource(R.string.overview_source_auto_hint), syncSource == SyncSources.AUTO) {
                onSyncSourceChange(SyncSources.AUTO)
            }
            SourceRow(stringResource(R.string.overview_source_cloud), stringResource(R.string.overview_source_cloud_only), syncSource == SyncSources.CLOUD) {
                onSyncSourceChange(SyncSources.CLOUD)
            }
            // Any instance status other than "online" is labelled unreachable.
            instances.forEach { instance ->
                val source = SyncSources.instance(instance.instanceId)
                SourceRow(
                    instance.name,
                    stringResource(if (instance.status == "online") R.string.overview_source_active else R.string.overview_source_unreachable),
                    syncSource == source,
                ) { onSyncSourceChange(source) }
            }
        }

        OverviewCard(stringResource(R.string.overview_diag_title)) {
            // The transport line is skipped when the active method is missing or blank.
            diagnostics?.activeMethod?.takeIf { it.isNotBlank() }?.let {
                Text("${stringResource(R.string.overview_transport)}: $it", color = Muted, style = MaterialTheme.typography.bodySmall)
            }
            // Both diagnostics cards are drawn even before any check, and receive null sections.
            DiagnosticsCard { ConnectionDiagnosticsCardContent(diagnostics?.localDesktop) }
            DiagnosticsCard { TailcatDiagnosticsCardContent(diagnostics?.tailcat) }
            // The cloud and memory rows need a completed check.
            if (diagnostics != null) {
                EndpointRow(stringResource(R.string.overview_row_cloud), diagnostics.cloudSync)
                EndpointRow(stringResource(R.string.overview_row_mem0), diagnostics.mem0)
                EndpointRow(stringResource(R.string.overview_row_mem0_cloud), diagnostics.mem0Cloud)
            }
            OutlinedButton(onClick = runHealthCheck, enabled = !isHealthChecking) {
                Text(stringResource(if (isHealthChecking) R.string.diag_checking else R.string.diag_run_check), color = Accent)
            }
        }

        OverviewCard(stringResource(R.string.overview_operation)) {
            StatusPill(
                stringResource(if (isConnected) R.string.overview_connected_active else R.string.overview_no_connection),
                if (isConnected) Green else Muted,
            )
            if (board == null) {
                Text(stringResource(if (isBoardLoading) R.string.common_loading_sync else R.string.overview_connect_to_see), color = Muted)
            } else {
                val terminal = board.statuses.filter { it.isTerminal }.map { it.id }.toSet()
                // Each execution is paired with its workspace id so the list below can name it.
                val executions = board.workspaceContexts.flatMap { ctx -> ctx.executions.map { ctx.workspaceId to it } }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Metric(board.issues.count { it.statusId !in terminal }, stringResource(R.string.overview_metric_active_cards))
                    // Only executions whose status is exactly "running" are counted.
                    Metric(executions.count { it.second.status == "running" }, stringResource(R.string.overview_metric_running))
                    Metric(board.workspaces.size, stringResource(R.string.overview_metric_spaces))
                }
                Text(stringResource(R.string.overview_recent_activity), color = Accent, fontWeight = FontWeight.SemiBold)
                if (executions.isEmpty()) Text(stringResource(R.string.overview_no_executions), color = Muted)
                // startedAt is compared as text, and a missing value counts as empty text so it
                // sorts last; only the top five are listed.
                executions.sortedByDescending { it.second.startedAt.orEmpty() }.take(5).forEach { (workspaceId, execution) ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Column(Modifier.weight(1f)) {
                            // The raw workspace id stands in when the workspace is not on the
                            // board.
                            Text(board.workspaces.firstOrNull { it.id == workspaceId }?.name ?: workspaceId, color = Color.White)
                            Text(
                                listOfNotNull(execution.runReason, execution.startedAt).joinToString(" · "),
                                color = Muted,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        StatusPill(execution.status, if (execution.status == "running") Accent else Muted)
                    }
                }
            }
        }
        Spacer(Modifier.height(12.dp))
    }
}

/** A claim failure as the user reads it: unreachable desktop, bad answer, bad QR, or the server's own words. */
private fun pairFailure(context: Context, error: Throwable): String {
    // The error type picks the reason: IOException means the desktop could not be reached,
    // SerializationException a bad answer, and IllegalArgumentException a bad QR or missing
    // endpoint depending on its message. For example, a message starting with "pairing_payload"
    // picks pair_invalid_qr.
    val reason = when (error) {
        is IOException -> context.getString(R.string.pair_unreachable)
        is SerializationException -> context.getString(R.string.pair_invalid_response)
        // The claim names the missing payload field; any other argument error is the server URL.
        is IllegalArgumentException -> context.getString(
            if (error.message.orEmpty().startsWith("pairing_payload")) R.string.pair_invalid_qr else R.string.pair_no_endpoint,
        )
        else -> error.message?.takeIf { it.isNotBlank() }
    }
    // A null reason, which comes from an unknown error with no usable message, gives the generic
    // text; any other reason is wrapped in overview_pair_failed.
    return reason?.let { context.getString(R.string.overview_pair_failed, it) } ?: context.getString(R.string.overview_pair_failed_generic)
}

/**
 * A null title draws the card with no heading.
 */
@Composable
private fun OverviewCard(title: String?, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Surface, RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        title?.let { Text(it, color = Accent, fontWeight = FontWeight.SemiBold) }
        content()
    }
}

/**
 * The inner card uses the background colour so it stands out against the outer surface.
 */
@Composable
private fun DiagnosticsCard(content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Background), content = content)
}

/** One sync source; choosing it reloads the board from there. */
@Composable
private fun SourceRow(label: String, hint: String, selected: Boolean, onClick: () -> Unit) {
    // The whole row is the tap target, and the pill marks the current source.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(label, color = Color.White)
            Text(hint, color = Muted, style = MaterialTheme.typography.bodySmall)
        }
        if (selected) StatusPill(stringResource(R.string.overview_source_selected), Accent)
    }
}

/**
 * Weight 1 gives every metric in the row the same width.
 */
@Composable
private fun RowScope.Metric(value: Int, label: String) {
    Column(
        Modifier
            .weight(1f)
            .background(Background, RoundedCornerShape(12.dp))
            .padding(10.dp),
    ) {
        Text(value.toString(), color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        Text(label, color = Muted, style = MaterialTheme.typography.labelSmall)
    }
}
