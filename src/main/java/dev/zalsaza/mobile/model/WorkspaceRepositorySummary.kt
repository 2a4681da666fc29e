/*
 * Immutable repository record; all four fields are required strings.
 */
package dev.zalsaza.mobile.model

data class WorkspaceRepositorySummary(
    val id: String,
    val name: String,
    val displayName: String,
    val targetBranch: String,
)
