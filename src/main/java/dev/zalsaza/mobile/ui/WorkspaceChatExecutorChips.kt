/*
 * Shows one filter chip for each available executor, with a label built from the executor's
 * display name and the number of catalog models it has. A chip is active when its executor matches
 * the selection, ignoring case.
 */
package dev.zalsaza.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import dev.zalsaza.mobile.model.KnownExecutors
import dev.zalsaza.mobile.model.ModelOption

@Composable
internal fun WorkspaceChatExecutorChips(
    availableExecutors: List<String>,
    catalogByExecutor: Map<String, List<ModelOption>>,
    selectedExecutor: MutableState<String>,
) {
    availableExecutors.forEach { executor ->
        val modelCount = catalogByExecutor[executor.uppercase()].orEmpty().size
        // For an executor with 3 catalog models, " (3)" is appended to the label, and with 0
        // models nothing is appended.
        val label = KnownExecutors.label(executor) + if (modelCount > 0) " ($modelCount)" else ""
        // Clicks store the uppercased name, matching the catalog keys. The click lambda is
        // remembered for each state and executor pair.
        FilterChip(
            label = label,
            active = selectedExecutor.value.equals(executor, ignoreCase = true),
            onClick = remember(selectedExecutor, executor) { { selectedExecutor.value = executor.uppercase() } },
        )
    }
}
