/*
 * Per-message send settings; every field has a default, so callers set only what differs.
 */
package dev.zalsaza.mobile.model

data class ChatSendOptions(
    val executor: String = "CODEX",
    val modelId: String? = null,
    val reasoningId: String? = null,
    val agentId: String? = null,
    val permissionPolicy: String? = null,
    val preset: String? = null,
    val attachments: List<ChatAttachment> = emptyList(),
)
