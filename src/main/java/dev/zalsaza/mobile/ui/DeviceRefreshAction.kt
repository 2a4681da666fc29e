/*
 * Builds a no-argument callback that reloads devices through refreshDevices, passing along the
 * state holders it was given.
 */
package dev.zalsaza.mobile.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import dev.zalsaza.mobile.data.HttpZalsaZaGateway
import dev.zalsaza.mobile.model.AdbDevice
import kotlinx.coroutines.CoroutineScope

/**
 * Each call of the returned lambda runs refreshDevices again with these same objects.
 */
internal fun DeviceRefreshAction(
    isDirect: Boolean,
    context: Context,
    scope: CoroutineScope,
    devicesError: MutableState<String?>,
    loadingDevices: MutableState<Boolean>,
    gateway: HttpZalsaZaGateway,
    devices: MutableState<List<AdbDevice>>,
): () -> Unit = {
    refreshDevices(isDirect, context, scope, devicesError, loadingDevices, gateway, devices)
}
