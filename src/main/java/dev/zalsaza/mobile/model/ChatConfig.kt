package dev.zalsaza.mobile.model

/**
 * A workspace's saved chat settings; each axis is null when the server's default applies.
 */
data class ChatConfig(
    val executor: String? = null,
    val modelId: String? = null,
    val reasoningId: String? = null,
    val agentId: String? = null,
    val permissionPolicy: String? = null,
    val preset: String? = null,
)
