/*
 * Loads the whole kanban and keeps issues whose projectId matches; a kanban failure fails this
 * call, while cancellation is rethrown.
 */
package dev.zalsaza.mobile.data

import dev.zalsaza.mobile.model.IssueSummary
import java.util.concurrent.CancellationException

internal suspend fun HttpZalsaZaGateway.projectIssues(projectId: String): Result<List<IssueSummary>> {
    return runCatching {
        loadKanban().getOrThrow().issues.filter { it.projectId == projectId }
    }.onFailure { if (it is CancellationException) throw it }
}
