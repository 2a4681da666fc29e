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
    availableExecutors.forEach { item ->
        val modelCount = catalogByExecutor[item.uppercase()].orEmpty().size
        val label = KnownExecutors.label(item) + if (modelCount > 0) " ($modelCount)" else ""
        FilterChip(
            label = label,
            active = selectedExecutor.value.equals(item, ignoreCase = true),
            onClick = remember(selectedExecutor, item) { { selectedExecutor.value = item.uppercase() } },
        )
    }
}
