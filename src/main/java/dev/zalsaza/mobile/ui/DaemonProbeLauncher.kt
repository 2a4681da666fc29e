package dev.zalsaza.mobile.ui

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Function object that probes for a local desktop daemon, then runs the health check and bumps the
 * refresh counter, all inside the given scope.
 */
internal class DaemonProbeLauncher(
    private val scope: CoroutineScope,
    private val context: Context,
    private val runHealthCheck: () -> Unit,
    private val directInstanceState: androidx.compose.runtime.MutableState<dev.zalsaza.mobile.model.ComputeInstance?>,
    private val refreshTriggerState: androidx.compose.runtime.MutableIntState
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Only look for a local desktop daemon when no direct instance is set yet
            if (directInstanceState.value == null) {
                val detectedDirect = probeLocalDesktopDaemon(context)
                if (detectedDirect != null) {
                    directInstanceState.value = detectedDirect
                }
            }
            // Runs after the probe so the check can see a newly detected direct instance.
            runHealthCheck()
            // Incrementing the counter changes its value, so readers of the refresh trigger see a
            // new value even when no instance was detected.
            refreshTriggerState.intValue++
        }
    }
}
