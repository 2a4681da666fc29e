/*
 * Gathers the lists a board view uses into one immutable value, from projects, statuses and issues
 * to tags, workspaces and pipelines.
 */
package dev.zalsaza.mobile.model

/**
 * Only projects, statuses and issues are required; issueTags holds IssueTagLink rows beside the
 * tagIds each IssueSummary carries.
 */
data class KanbanBoard(
    val projects: List<ProjectSummary>,
    val statuses: List<KanbanStatus>,
    val issues: List<IssueSummary>,
    val workspaces: List<WorkspaceSummary> = emptyList(),
    val workspaceLinks: List<WorkspaceLink> = emptyList(),
    val workspaceRequestResults: List<WorkspaceRequestResult> = emptyList(),
    val modelOptions: List<ModelOption> = emptyList(),
    val executorOptions: List<ExecutorOptions> = emptyList(),
    val tags: List<TagOption> = emptyList(),
    val issueTags: List<IssueTagLink> = emptyList(),
    val instances: List<ComputeInstance> = emptyList(),
    val workspaceContexts: List<WorkspaceContextSummary> = emptyList(),
    val pipelines: List<PipelineSummary> = emptyList(),
)
