/*
 * Collects the fields for creating an issue; only projectId and title are required, and
 * createWorkspace defaults to false.
 */
package dev.zalsaza.mobile.model

data class IssueCreateOptions(
    val projectId: String,
    val title: String,
    val description: String? = null,
    val statusId: String? = null,
    val priority: String? = null,
    val tagIds: List<String> = emptyList(),
    val pipelineId: String? = null,
    val pipelineStageIds: List<String> = emptyList(),
    val pipelineCustomText: String? = null,
    val createWorkspace: Boolean = false
)
