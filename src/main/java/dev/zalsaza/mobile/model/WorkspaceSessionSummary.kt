/*
 * Summary of a workspace session; only id is required, the rest are nullable.
 */
package dev.zalsaza.mobile.model

data class WorkspaceSessionSummary(
    val id: String,
    val name: String?,
    val executor: String?,
    val agentWorkingDir: String?,
)
