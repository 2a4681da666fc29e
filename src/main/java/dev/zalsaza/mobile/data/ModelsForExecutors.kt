/*
 * Collects models for several executors into an insertion-ordered map inside one coroutine scope,
 * which waits for any coroutines launched there; cancellation is rethrown, not wrapped.
 */
package dev.zalsaza.mobile.data

import dev.zalsaza.mobile.model.ModelOption
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope

internal suspend fun HttpZalsaZaGateway.listAgentModelsForExecutors(executors: List<String>): Result<LinkedHashMap<String, List<ModelOption>>> {
    return runCatching {
        coroutineScope { collectExecutorModels(executors, this@listAgentModelsForExecutors) }
    }.onFailure { if (it is CancellationException) throw it }
}
