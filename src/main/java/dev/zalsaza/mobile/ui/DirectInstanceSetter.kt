/*
 * Callback that writes the given instance into the shared direct-instance state. Passing null
 * clears it, which makes DaemonProbeLauncher probe for a local daemon again.
 */
package dev.zalsaza.mobile.ui

import androidx.compose.runtime.MutableState
import dev.zalsaza.mobile.model.ComputeInstance

internal class DirectInstanceSetter(
    private val directInstanceState: MutableState<ComputeInstance?>
) : (ComputeInstance?) -> Unit {
    override fun invoke(instance: ComputeInstance?) {
        directInstanceState.value = instance
    }
}
