package dev.zalsaza.mobile.ui

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dev.zalsaza.mobile.R
import dev.zalsaza.mobile.data.HttpZalsaZaGateway
import dev.zalsaza.mobile.data.adbDevices
import dev.zalsaza.mobile.model.AdbDevice
import dev.zalsaza.mobile.model.CloudAccount
import dev.zalsaza.mobile.model.ComputeInstance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun DeviceScreen(account: CloudAccount?, directInstance: ComputeInstance?) {
    Text("device")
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
    if (!isDirect) {
        devicesError.value = context.getString(R.string.device_need_direct)
        return
    }
    scope.launch {
        loadingDevices.value = true
        gateway.adbDevices()
            .onSuccess {
                devices.value = it
                devicesError.value = null
            }
            .onFailure { devicesError.value = it.message ?: context.getString(R.string.device_adb_failed) }
        loadingDevices.value = false
    }
}
