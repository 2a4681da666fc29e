/*
 * Suspending helper that runs the sync health check against the current account and direct
 * instance. It stores the returned diagnostics and raises a busy flag around the call.
 */
package dev.zalsaza.mobile.ui

import androidx.compose.runtime.MutableState
import dev.zalsaza.mobile.data.SyncHealthChecker
import dev.zalsaza.mobile.model.CloudAccount
import dev.zalsaza.mobile.model.ComputeInstance
import dev.zalsaza.mobile.model.SyncDiagnostics

internal suspend fun performHealthCheck(
    checker: SyncHealthChecker,
    isHealthCheckingState: MutableState<Boolean>,
    accountState: MutableState<CloudAccount?>,
    directInstanceState: MutableState<ComputeInstance?>,
    diagnosticsState: MutableState<SyncDiagnostics?>
) {
    isHealthCheckingState.value = true
    // Both states are read once when the call starts, so changes made while the check runs are not
    // reflected in this result.
    diagnosticsState.value = checker.checkHealth(
        account = accountState.value,
        directInstance = directInstanceState.value
    )
    isHealthCheckingState.value = false
}
