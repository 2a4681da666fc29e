/*
 * Launches a refresh sequence in the given scope. If no direct instance is set, it probes for a
 * local desktop daemon. It then runs the health check and bumps the refresh counter.
 */
package dev.zalsaza.mobile.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import dev.zalsaza.mobile.model.ComputeInstance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DaemonProbeLauncher(
    private val scope: CoroutineScope,
    private val context: Context,
    private val runHealthCheck: () -> Unit,
    private val directInstanceState: MutableState<ComputeInstance?>,
    private val refreshTriggerState: MutableIntState
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Only look for a local desktop daemon when no direct instance is set yet
            if (directInstanceState.value == null) {
                // A null probe result leaves the direct instance unset.
                val detectedDirect = probeLocalDesktopDaemon(context)
                if (detectedDirect != null) {
                    directInstanceState.value = detectedDirect
                }
            }
            // Runs after the probe, so the health check sees any instance just detected. The
            // counter is incremented last, so code watching it reacts only after that.
            runHealthCheck()
            refreshTriggerState.intValue++
        }
    }
}
