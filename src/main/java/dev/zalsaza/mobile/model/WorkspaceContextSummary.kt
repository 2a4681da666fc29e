/*
 * Immutable snapshot of one workspace's id, branch and related records.
 */
package dev.zalsaza.mobile.model

/**
 * Omitted lists default to empty; notes and chatConfig default to null.
 */
data class WorkspaceContextSummary(
    val workspaceId: String,
    val branch: String,
    val sessions: List<WorkspaceSessionSummary> = emptyList(),
    val executions: List<WorkspaceExecutionSummary> = emptyList(),
    val repositories: List<WorkspaceRepositorySummary> = emptyList(),
    val notes: String? = null,
    val chatConfig: ChatConfig? = null,
)
