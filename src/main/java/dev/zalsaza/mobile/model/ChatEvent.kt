/*
 * Holds one chat message within a workspace, with author and timestamp.
 */
package dev.zalsaza.mobile.model

data class ChatEvent(
    val id: String,
    val workspaceId: String,
    val author: String,
    val message: String,
    val createdAt: String,
)
