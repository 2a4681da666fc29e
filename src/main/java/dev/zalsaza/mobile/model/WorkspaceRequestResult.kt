/*
 * Result of a workspace request for one issue; message and workspaceId may be absent.
 */
package dev.zalsaza.mobile.model

data class WorkspaceRequestResult(
    val issueId: String,
    val status: String,
    val message: String? = null,
    val workspaceId: String? = null,
)
