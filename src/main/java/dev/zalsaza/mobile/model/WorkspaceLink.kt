/*
 * Immutable pairing of an issue id with a workspace id.
 */
package dev.zalsaza.mobile.model

data class WorkspaceLink(
    val issueId: String,
    val workspaceId: String,
    val projectId: String = ""
)
