/*
 * Immutable set of creation settings whose fields all have defaults, so a no-argument call works.
 */
package dev.zalsaza.mobile.model

/**
 * Only executor has a non-null default, "CODEX"; pipelineStageIds starts empty.
 */
data class WorkspaceCreateOptions(
    val executor: String = "CODEX",
    val modelId: String? = null,
    val reasoningId: String? = null,
    val agentId: String? = null,
    val permissionPolicy: String? = null,
    val prompt: String? = null,
    val pipelineId: String? = null,
    val pipelineStageIds: List<String> = emptyList(),
    val prePrompt: String? = null,
    val postPrompt: String? = null,
)
