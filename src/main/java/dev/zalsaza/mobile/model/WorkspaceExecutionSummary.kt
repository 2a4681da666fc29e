/*
 * Immutable record of one run; both timestamps are nullable strings.
 */
package dev.zalsaza.mobile.model

data class WorkspaceExecutionSummary(
    val id: String,
    val sessionId: String,
    val runReason: String,
    val status: String,
    val startedAt: String?,
    val completedAt: String?,
)
