/*
 * Shows the desktop's ADB devices and lets the user pick an APK to install. DeviceScreen derives a
 * connection profile and gateway from the instance and account. It keeps the device list, error,
 * loading flag, chosen APK and notice as remembered state. It refreshes the list once for each
 * gateway and again from the refresh button. refreshDevices does the fetch: with no direct
 * connection it only sets an error; otherwise it launches on the screen's scope, raises the
 * loading flag, then replaces the list or sets the error. The APK path is separate: the document
 * picker sets the chosen Uri, and the install button stays disabled until one is set.
 */
package dev.zalsaza.mobile.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import dev.zalsaza.mobile.data.HttpZalsaZaGateway
import dev.zalsaza.mobile.data.adbDevices
import dev.zalsaza.mobile.model.AdbDevice
import dev.zalsaza.mobile.model.CloudAccount
import dev.zalsaza.mobile.model.ComputeInstance
import dev.zalsaza.mobile.model.ConnectionTarget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The desktop's ADB devices over the direct connection (refreshed on entry and on demand), and an
 * APK picked with the system picker handed to this device's installer.
 */
@Composable
internal fun DeviceScreen(account: CloudAccount?, directInstance: ComputeInstance?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Recomputed only when the instance or account changes, so the gateway, keyed on this profile,
    // is rebuilt only then too.
    val profile = remember(directInstance, account) { profileForInstance(directInstance, account?.accessToken) }
    val gateway = remember(profile) { gatewayFor(profile, account, context) }
    // Every target other than CLOUD counts as direct; listing devices and the refresh button both
    // need it.
    val isDirect = profile.target != ConnectionTarget.CLOUD
    val devices = remember { mutableStateOf<List<AdbDevice>>(emptyList()) }
    val devicesError = remember { mutableStateOf<String?>(null) }
    val loadingDevices = remember { mutableStateOf(false) }
    val selectedApk = remember { mutableStateOf<Uri?>(null) }
    val notice = remember { mutableStateOf("") }
    // Keyed on gateway, so a new gateway gets a new action; its arguments are the states and
    // values refreshDevices takes, in the same order.
    val refresh = remember(gateway) { DeviceRefreshAction(isDirect, context, scope, devicesError, loadingDevices, gateway, devices) }
    val apkPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        // A cancelled pick keeps the previous choice.
        if (uri != null) {
            selectedApk.value = uri
            notice.value = ""
        }
    }
    // Fetches on first composition and again whenever the gateway changes, so a new instance or
    // account lists its own devices.
    LaunchedEffect(gateway) { refresh() }

    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(stringResource(R.string.device_intro), color = Muted)
        Column(
            Modifier
                .fillMaxWidth()
                .background(Surface, RoundedCornerShape(12.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(stringResource(R.string.device_bridge_title), color = Color.White, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                if (isDirect) StatusPill(stringResource(R.string.device_bridge_connected), Accent)
            }
            Text(stringResource(R.string.device_bridge_note), color = Muted, style = MaterialTheme.typography.bodySmall)
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.device_adb_title), color = Accent, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // Disabled while a fetch is running, so taps cannot start a second request on top of
            // it.
            TextButton(onClick = refresh, enabled = isDirect && !loadingDevices.value) { RefreshButtonLabel(loadingDevices) }
        }
        devicesError.value?.let { Text(it, color = Red) }
        // The empty-list message needs all four conditions: a direct link, no error, no fetch
        // running and no devices. So it never shows beside an error or during loading.
        if (isDirect && devicesError.value == null && !loadingDevices.value && devices.value.isEmpty()) {
            Text(stringResource(R.string.device_no_devices), color = Muted)
        }
        // Devices stay hidden without a direct connection, even if a list was loaded earlier.
        if (isDirect) {
            devices.value.forEach { device ->
                Column(Modifier.fillMaxWidth().background(Surface, RoundedCornerShape(12.dp))) { DeviceCardContent(device) }
            }
        }

        Text(stringResource(R.string.device_install_apk), color = Accent, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp))
        Text(stringResource(R.string.device_run_hint), color = Muted, style = MaterialTheme.typography.bodySmall)
        // Names the picked file by the Uri's last path segment, or by the whole Uri when it has no
        // path segment.
        Text(
            selectedApk.value?.let { "${stringResource(R.string.device_apk_prefix)} ${it.lastPathSegment ?: it}" }
                ?: stringResource(R.string.misc_select_apk),
            color = Color.White,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = remember(apkPicker) { PickApkAction(apkPicker) }) { PickApkButtonContent(selectedApk) }
            // Enabled only once a file has been picked; until then, only the pick button does
            // anything.
            Button(onClick = InstallApkAction(this, selectedApk, context, notice), enabled = selectedApk.value != null) {
                Text(stringResource(R.string.device_install))
            }
        }
        Text(stringResource(R.string.device_install_note), color = Muted, style = MaterialTheme.typography.bodySmall)
        // Shown only when not blank; a new pick clears it, so an older notice does not sit next to
        // a different file.
        if (notice.value.isNotBlank()) Text(notice.value, color = Color.White)
    }
}

/** Lists the desktop's ADB devices; without a direct connection only the need-direct message is shown. */
internal fun refreshDevices(
    isDirect: Boolean,
    context: Context,
    scope: CoroutineScope,
    devicesError: MutableState<String?>,
    loadingDevices: MutableState<Boolean>,
    gateway: HttpZalsaZaGateway,
    devices: MutableState<List<AdbDevice>>,
) {
    // Without a direct connection no request is made; the old list is left as it is, and only the
    // error changes.
    if (!isDirect) {
        devicesError.value = context.getString(R.string.device_need_direct)
        return
    }
    scope.launch {
        // Raised inside the coroutine, so the flag is set only when a fetch actually starts.
        loadingDevices.value = true
        // On failure the previous list stays, and the error becomes the exception's message, or
        // the generic ADB failure text when the message is null.
        gateway.adbDevices()
            .onSuccess {
                // Success replaces the whole list and clears any earlier error.
                devices.value = it
                devicesError.value = null
            }
            .onFailure { devicesError.value = it.message ?: context.getString(R.string.device_adb_failed) }
        // Cleared after either outcome, which enables the refresh button again and lets the
        // empty-list message show.
        loadingDevices.value = false
    }
}
