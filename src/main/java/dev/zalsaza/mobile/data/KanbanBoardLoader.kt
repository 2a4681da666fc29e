/*
 * Builds a complete kanban board snapshot from the flat list of sync records that the gateway's
 * latestRecords call returns. Records are split by their entityType string, and each kind's JSON
 * payload is parsed into model objects through gateway.string lookups, with literal defaults for
 * absent fields. Some sections feed later ones: tag junctions become per-issue tag ids, statuses
 * supply issue status names, and issues add placeholder projects and statuses for references that
 * have no record. The results are deduplicated and sorted, then packed into one KanbanBoard, while
 * load wraps the whole build in a Result.
 */
package dev.zalsaza.mobile.data

import dev.zalsaza.mobile.model.AgentOption
import dev.zalsaza.mobile.model.ChatConfig
import dev.zalsaza.mobile.model.ComputeInstance
import dev.zalsaza.mobile.model.ExecutorOptions
import dev.zalsaza.mobile.model.IssueSummary
import dev.zalsaza.mobile.model.IssueTagLink
import dev.zalsaza.mobile.model.KanbanBoard
import dev.zalsaza.mobile.model.KanbanStatus
import dev.zalsaza.mobile.model.ModelOption
import dev.zalsaza.mobile.model.PipelineStage
import dev.zalsaza.mobile.model.PipelineSummary
import dev.zalsaza.mobile.model.ProjectSummary
import dev.zalsaza.mobile.model.ProviderOption
import dev.zalsaza.mobile.model.ReasoningOption
import dev.zalsaza.mobile.model.TagOption
import dev.zalsaza.mobile.model.WorkspaceContextSummary
import dev.zalsaza.mobile.model.WorkspaceExecutionSummary
import dev.zalsaza.mobile.model.WorkspaceLink
import dev.zalsaza.mobile.model.WorkspaceRepositorySummary
import dev.zalsaza.mobile.model.WorkspaceRequestResult
import dev.zalsaza.mobile.model.WorkspaceSessionSummary
import dev.zalsaza.mobile.model.WorkspaceSummary

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * The class holds no state besides the gateway, so every load call fetches records again and
 * rebuilds the board from scratch.
 */
class KanbanBoardLoader(
    private val gateway: HttpZalsaZaGateway,
) {
    // Cancellation is rethrown; any other failure becomes a failed Result.
    suspend fun load(): Result<KanbanBoard> =
        try {
            // Exceptions from the fetch or from parsing inside build land in the failure branch
            // below, including a payload that is not a JSON object, which makes jsonObject throw.
            val records = gateway.latestRecords()
            Result.success(build(records))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            Result.failure(error)
        }

    /**
     * Each section filters the same record list by entityType, so a kind with no records gives an
     * empty list rather than an error. Order matters only where a section reads an earlier result:
     * statuses, tagsByIssue and relationRecords are used further down.
     */
    private fun build(records: List<HttpZalsaZaGateway.SyncRecord>): KanbanBoard {
        val workspaces = records
            .filter { it.entityType == "workspace" }
            .map { record ->
                val json = record.payload.jsonObject["workspace"]?.jsonObject ?: record.payload.jsonObject
                // A missing id or name falls back to the record's entityId, and projectName takes
                // the raw project_id string. An is_running value of true gives Executando, while
                // false, absent or non-boolean values give Aguardando.
                WorkspaceSummary(
                    id = gateway.string(json, "id") ?: record.entityId,
                    name = gateway.string(json, "name") ?: record.entityId,
                    projectName = gateway.string(json, "project_id") ?: "ZalsaZa",
                    state = if (json["is_running"]?.jsonPrimitive?.booleanOrNull == true) "Executando" else "Aguardando",
                )
            }

        // workspace_context carries sessions, executions, repositories and chat config per workspace
        val workspaceContexts = records
            .filter { it.entityType == "workspace_context" }
            .map { record ->
                val json = record.payload.jsonObject
                // Falls back to the record's entityId when the payload has no workspace_id.
                val workspaceId = gateway.string(json, "workspace_id") ?: record.entityId
                // Sessions without an id are dropped by mapNotNull, and a missing sessions array
                // gives an empty list instead of null.
                val sessions = json["sessions"]?.jsonArray?.mapNotNull { element ->
                    val sess = element.jsonObject
                    val sessId = gateway.string(sess, "id") ?: return@mapNotNull null
                    WorkspaceSessionSummary(
                        id = sessId,
                        name = gateway.string(sess, "name"),
                        executor = gateway.string(sess, "executor"),
                        agentWorkingDir = gateway.string(sess, "agent_working_dir"),
                    )
                } ?: emptyList()
                // Executions without an id are dropped. A missing session_id becomes an empty
                // string, and run_reason and status default to unknown.
                val executions = json["executions"]?.jsonArray?.mapNotNull { element ->
                    val exec = element.jsonObject
                    val execId = gateway.string(exec, "id") ?: return@mapNotNull null
                    WorkspaceExecutionSummary(
                        id = execId,
                        sessionId = gateway.string(exec, "session_id").orEmpty(),
                        runReason = gateway.string(exec, "run_reason") ?: "unknown",
                        status = gateway.string(exec, "status") ?: "unknown",
                        startedAt = gateway.string(exec, "started_at"),
                        completedAt = gateway.string(exec, "completed_at"),
                    )
                } ?: emptyList()
                // Repositories without an id are dropped. displayName falls back to name and then
                // to the id, so a repository with only an id shows that id as both name and
                // displayName. targetBranch defaults to main.
                val repositories = json["repositories"]?.jsonArray?.mapNotNull { element ->
                    val repo = element.jsonObject
                    val repoId = gateway.string(repo, "id") ?: return@mapNotNull null
                    WorkspaceRepositorySummary(
                        id = repoId,
                        name = gateway.string(repo, "name") ?: repoId,
                        displayName = gateway.string(repo, "display_name") ?: gateway.string(repo, "name") ?: repoId,
                        targetBranch = gateway.string(repo, "target_branch") ?: "main",
                    )
                } ?: emptyList()
                // chatConfig stays null when chat_config is absent, rather than becoming an object
                // full of nulls.
                val chatConfigJson = json["chat_config"]?.jsonObject
                val chatConfig = chatConfigJson?.let { c ->
                    ChatConfig(
                        executor = gateway.string(c, "executor"),
                        modelId = gateway.string(c, "model_id"),
                        reasoningId = gateway.string(c, "reasoning_id"),
                        agentId = gateway.string(c, "agent_id"),
                        permissionPolicy = gateway.string(c, "permission_policy"),
                        preset = gateway.string(c, "preset"),
                    )
                }
                // A missing branch becomes an empty string, while notes may remain null.
                WorkspaceContextSummary(
                    workspaceId = workspaceId,
                    branch = gateway.string(json, "branch").orEmpty(),
                    sessions = sessions,
                    executions = executions,
                    repositories = repositories,
                    notes = gateway.string(json, "notes"),
                    chatConfig = chatConfig,
                )
            }

        // These are the explicit issue-to-workspace links. A record missing either id is skipped,
        // and a missing project_id becomes an empty string.
        val relationRecords = records
            .filter { it.entityType == "issue_workspace" }
            .mapNotNull { record ->
                val json = record.payload.jsonObject
                val issueId = gateway.string(json, "issue_id") ?: return@mapNotNull null
                val workspaceId = gateway.string(json, "workspace_id") ?: return@mapNotNull null
                WorkspaceLink(
                    issueId = issueId,
                    workspaceId = workspaceId,
                    projectId = gateway.string(json, "project_id").orEmpty(),
                )
            }

        // Pre/post prompts from the "project_rules" entity, indexed by project id,
        // then merged onto each project below.
        val rulesByProject = records
            .filter { it.entityType == "project_rules" }
            .associate { record ->
                val json = record.payload.jsonObject
                // associate keeps the last pair for a repeated project id, so a later
                // project_rules record replaces an earlier one.
                val projectId = gateway.string(json, "project_id") ?: record.entityId
                projectId to (gateway.string(json, "pre_prompt") to gateway.string(json, "post_prompt"))
            }

        val projects = records
            .filter { it.entityType == "project" }
            .map { record ->
                val json = record.payload.jsonObject
                // The lookup key is the project record's entityId. The map's keys come from the
                // rules payload's project_id, or from the rules record's own entityId when that
                // field is missing.
                val rules = rulesByProject[record.entityId]
                ProjectSummary(
                    id = record.entityId,
                    name = gateway.string(json, "name") ?: record.entityId,
                    color = gateway.string(json, "color") ?: "#9B8CFF",
                    // Prefer the rules entity; fall back to the project payload's own fields.
                    prePrompt = rules?.first ?: gateway.string(json, "pre_prompt"),
                    postPrompt = rules?.second ?: gateway.string(json, "post_prompt"),
                )
            }

        // Hidden statuses are removed before issues read this list. An issue that points at a
        // hidden status therefore gets the fallback status name and a synthetic status further
        // down.
        val statuses = records
            .filter { it.entityType == "status" }
            .map { record ->
                val json = record.payload.jsonObject
                // An absent or unparsable sort_order becomes 0, which places that status at the
                // start of its project once the list is sorted.
                KanbanStatus(
                    id = record.entityId,
                    projectId = gateway.string(json, "project_id").orEmpty(),
                    name = gateway.string(json, "name") ?: "Sem nome",
                    color = gateway.string(json, "color") ?: "#9B8CFF",
                    sortOrder = json["sort_order"]?.jsonPrimitive?.longOrNull ?: 0,
                    hidden = json["hidden"]?.jsonPrimitive?.booleanOrNull ?: false,
                    isTerminal = json["is_terminal"]?.jsonPrimitive?.booleanOrNull ?: false,
                )
            }
            .filterNot { it.hidden }
            .sortedWith(compareBy({ it.projectId }, { it.sortOrder }))

        // Tags need both a project_id and a name. When several tags share an id, distinctBy keeps
        // the first record seen.
        val tags = records
            .filter { it.entityType == "tag" }
            .mapNotNull { record ->
                val json = record.payload.jsonObject
                val projectId = gateway.string(json, "project_id") ?: return@mapNotNull null
                TagOption(
                    id = gateway.string(json, "id") ?: record.entityId,
                    projectId = projectId,
                    name = gateway.string(json, "name") ?: return@mapNotNull null,
                    color = gateway.string(json, "color") ?: "#9B8CFF",
                )
            }
            .distinctBy { it.id }

        // `issue_tag` rows are junctions: { id, issue_id, tag_id }. The tag name comes
        // from the `tag` collection.
        val issueTags = records
            .filter { it.entityType == "issue_tag" }
            .mapNotNull { record ->
                val json = record.payload.jsonObject
                // Junction rows without an issue_id or tag_id are skipped, and duplicates by id
                // keep the first row.
                IssueTagLink(
                    id = gateway.string(json, "id") ?: record.entityId,
                    issueId = gateway.string(json, "issue_id") ?: return@mapNotNull null,
                    tagId = gateway.string(json, "tag_id") ?: return@mapNotNull null,
                )
            }
            .distinctBy { it.id }
        // Maps each issue id to its tag ids in record order. For example, rows (i1,t1) and (i1,t2)
        // give i1 to [t1,t2]. An issue with no rows gets an empty list through orEmpty below.
        val tagsByIssue = issueTags.groupBy({ it.issueId }, { it.tagId })

        val issues = records
            .filter { it.entityType == "issue" }
            .mapNotNull { record ->
                val json = record.payload.jsonObject
                // Archived issues are skipped, as are issues without a project or status.
                if (json["archived"]?.jsonPrimitive?.booleanOrNull == true) return@mapNotNull null
                // The status name comes from the visible statuses matching status_id, and falls
                // back to Atualizado when nothing matches. sort_order is read as text and parsed
                // as a double, so 1.5 stored as a number or a string both work, and anything else
                // becomes 0.0. A missing project_id or status_id drops the issue.
                IssueSummary(
                    id = record.entityId,
                    simpleId = gateway.string(json, "simple_id") ?: record.entityId,
                    title = gateway.string(json, "title") ?: "Sem título",
                    status = statuses.firstOrNull { it.id == gateway.string(json, "status_id") }?.name ?: "Atualizado",
                    priority = gateway.string(json, "priority"),
                    projectId = gateway.string(json, "project_id") ?: return@mapNotNull null,
                    statusId = gateway.string(json, "status_id") ?: return@mapNotNull null,
                    sortOrder = json["sort_order"]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull() ?: 0.0,
                    tagIds = tagsByIssue[record.entityId].orEmpty(),
                    description = gateway.string(json, "description").orEmpty(),
                )
            }

        // Explicit relation records come first in the combined list. If an issue also carries
        // workspace_id in its own payload, distinctBy on issueId keeps the relation record. Each
        // issue ends with at most one link, though one workspace can still be linked by several
        // issues.
        val issueWorkspaces = (
            relationRecords +
                records
                    .filter { it.entityType == "issue" }
                    .mapNotNull { record ->
                        val json = record.payload.jsonObject
                        // This pass reads issue records again without the archived, project or
                        // status checks, so an issue left out of the issue list can still
                        // contribute a link here.
                        gateway.string(json, "workspace_id")?.let { workspaceId ->
                            WorkspaceLink(issueId = record.entityId, workspaceId = workspaceId)
                        }
                    }
            ).distinctBy { it.issueId }

        // Workspace-request results arrive as chat_command records of kind
        // workspace_request_result.
        val workspaceRequestResults = records
            .filter { record ->
                record.entityType == "chat_command" &&
                    gateway.string(record.payload.jsonObject, "kind") == "workspace_request_result"
            }
            .mapNotNull { record ->
                val json = record.payload.jsonObject
                // Results without an issue_id are dropped, and a missing status defaults to error.
                val issueId = gateway.string(json, "issue_id") ?: return@mapNotNull null
                WorkspaceRequestResult(
                    issueId = issueId,
                    status = gateway.string(json, "status") ?: "error",
                    message = gateway.string(json, "message"),
                    workspaceId = gateway.string(json, "workspace_id"),
                )
            }

        // Pipelines sharing an id keep the first record. A pipeline without a stages array gets an
        // empty stage list.
        val pipelines = records
            .filter { it.entityType == "pipeline" }
            .map { record ->
                val json = record.payload.jsonObject
                PipelineSummary(
                    id = record.entityId,
                    name = gateway.string(json, "name") ?: record.entityId,
                    description = gateway.string(json, "description"),
                    stages = json["stages"]?.jsonArray?.mapNotNull { stageEl ->
                        val stage = stageEl.jsonObject
                        // Stages without an id are dropped, label falls back to the id, and
                        // defaultEnabled is true only for an explicit boolean true.
                        PipelineStage(
                            id = gateway.string(stage, "id") ?: return@mapNotNull null,
                            label = gateway.string(stage, "label") ?: gateway.string(stage, "id") ?: "",
                            defaultEnabled = stage["default_enabled"]?.jsonPrimitive?.booleanOrNull ?: false,
                            promptFragment = gateway.string(stage, "prompt_fragment").orEmpty(),
                        )
                    }.orEmpty(),
                )
            }
            .distinctBy { it.id }

        // A project referenced by a kept issue but missing from the project records gets a
        // placeholder entry, so every issue's projectId resolves to some project on the board.
        val mergedProjects = projects.toMutableList()
        issues.map { it.projectId }.distinct().forEach { projectId ->
            if (mergedProjects.none { it.id == projectId }) {
                mergedProjects += ProjectSummary(id = projectId, name = "Projeto não sincronizado")
            }
        }
        val mergedStatuses = statuses.toMutableList()
        issues.forEach { issue ->
            if (mergedStatuses.none { it.id == issue.statusId && it.projectId == issue.projectId }) {
                // One synthetic status is added for each missing (statusId, projectId) pair, named
                // with the issue's resolved status name. Its sortOrder is Long.MAX_VALUE, so it
                // sorts after every real status of that project. The none check runs against the
                // growing list, so two issues sharing a missing status add it only once.
                mergedStatuses += KanbanStatus(issue.statusId, issue.projectId, issue.status, sortOrder = Long.MAX_VALUE)
            }
        }

        // Projects sort by name. Issues sort by statusId, then sortOrder, then simpleId compared
        // as strings. For example, two issues with equal sortOrder 0.0 and simpleIds 10 and 9
        // place 10 first.
        return KanbanBoard(
            projects = mergedProjects.sortedBy { it.name },
            statuses = mergedStatuses.sortedWith(compareBy({ it.projectId }, { it.sortOrder })),
            issues = issues.sortedWith(compareBy({ it.statusId }, { it.sortOrder }, { it.simpleId })),
            workspaces = workspaces.map { ws ->
                val linkedIssueId = issueWorkspaces.find { it.workspaceId == ws.id }?.issueId
                // This is null when the workspace has no link or when the linked issue was dropped
                // above, and in that case the workspace keeps its parsed name.
                val linkedIssue = issues.find { it.id == linkedIssueId }
                if (linkedIssue != null && linkedIssue.title.isNotBlank()) {
                    ws.copy(name = linkedIssue.title)
                } else {
                    ws
                }
            },
            workspaceLinks = issueWorkspaces,
            workspaceRequestResults = workspaceRequestResults,
            modelOptions = records
                .filter { it.entityType == "executor_options" }
                .flatMap { record ->
                    record.payload.jsonObject["models"]?.jsonArray.orEmpty().mapNotNull { modelEl ->
                        val json = modelEl.jsonObject
                        /**
                         * Models are flattened across all executor_options records, and each takes
                         * its record's entityId as executor. Models without an id are dropped. The
                         * distinctBy key joins executor and id, so the same model id under two
                         * executors is kept twice.
                         */
                        ModelOption(
                            id = gateway.string(json, "id") ?: return@mapNotNull null,
                            name = gateway.string(json, "name") ?: gateway.string(json, "id") ?: "",
                            // Fall back to `provider` when `provider_id` is absent.
                            provider = gateway.string(json, "provider_id") ?: gateway.string(json, "provider"),
                            executor = record.entityId,
                            reasoningOptions = json["reasoning_options"]?.jsonArray.orEmpty().mapNotNull { opt ->
                                val obj = opt.jsonObject
                                // Reasoning options without an id are dropped. isDefault is true
                                // only for an explicit boolean true.
                                ReasoningOption(
                                    id = gateway.string(obj, "id") ?: return@mapNotNull null,
                                    label = gateway.string(obj, "label") ?: gateway.string(obj, "id") ?: "",
                                    isDefault = obj["is_default"]?.jsonPrimitive?.booleanOrNull ?: false,
                                )
                            },
                        )
                    }
                }
                .distinctBy { "${it.executor}:${it.id}" },
            executorOptions = records
                .filter { it.entityType == "executor_options" }
                .map { record ->
                    val json = record.payload.jsonObject
                    // Here executor comes from the payload and falls back to entityId, unlike
                    // ModelOption, which always uses entityId. The uppercase distinctBy below
                    // collapses names that differ only in case into the first record seen.
                    ExecutorOptions(
                        executor = gateway.string(json, "executor") ?: record.entityId,
                        providers = json["providers"]?.jsonArray.orEmpty().mapNotNull { provEl ->
                            val obj = provEl.jsonObject
                            ProviderOption(
                                id = gateway.string(obj, "id") ?: return@mapNotNull null,
                                name = gateway.string(obj, "name") ?: gateway.string(obj, "id") ?: "",
                            )
                        },
                        agents = json["agents"]?.jsonArray.orEmpty().mapNotNull { agEl ->
                            val obj = agEl.jsonObject
                            AgentOption(
                                id = gateway.string(obj, "id") ?: return@mapNotNull null,
                                label = gateway.string(obj, "label") ?: gateway.string(obj, "id") ?: "",
                                description = gateway.string(obj, "description"),
                                isDefault = obj["is_default"]?.jsonPrimitive?.booleanOrNull ?: false,
                            )
                        },
                        permissions = json["permissions"]?.jsonArray.orEmpty().mapNotNull {
                            // Only non-blank string content is kept, and a JsonNull element gives
                            // null content and is dropped. An element that is an array or an
                            // object makes jsonPrimitive throw, which fails the whole load.
                            it.jsonPrimitive.contentOrNull?.takeIf { s -> s.isNotBlank() }
                        },
                        defaultModel = json["default_model"]?.jsonPrimitive?.contentOrNull,
                        presets = json["presets"]?.jsonArray.orEmpty().mapNotNull {
                            // Presets follow the same rule as permissions: only non-blank
                            // primitive content survives.
                            it.jsonPrimitive.contentOrNull?.takeIf { s -> s.isNotBlank() }
                        },
                    )
                }
                .distinctBy { it.executor.uppercase() },
            tags = tags,
            issueTags = issueTags,
            instances = records
                .filter { it.entityType == "instance" }
                .map { record ->
                    val json = record.payload.jsonObject
                    // Each capacity value is taken first from the nested capacity object as a
                    // string parsed to Long, then from the matching top-level field, and otherwise
                    // 0. For example, capacity.cpu_millis "2000" wins over a top-level cpu_millis
                    // of 500.
                    val capacity = json["capacity"]?.jsonObject
                    // lastSeenAt reads updated_at, and activeLeases reads usage.active_worktrees
                    // narrowed to Int, defaulting to 0. kind, transport and status fall back to
                    // fixed literals. Instances sharing an instanceId keep the first record.
                    ComputeInstance(
                        instanceId = gateway.string(json, "instance_id") ?: record.entityId,
                        name = gateway.string(json, "name") ?: record.entityId,
                        kind = gateway.string(json, "kind") ?: "cloud",
                        transport = gateway.string(json, "transport") ?: "tailcat",
                        tailcatEndpoint = gateway.string(json, "tailcat_endpoint"),
                        tailcatConnectionBlob = gateway.string(json, "tailcat_connection_blob"),
                        directToken = gateway.string(json, "direct_token"),
                        cpuMillis = capacity?.let { c -> gateway.string(c, "cpu_millis") }?.toLongOrNull()
                            ?: json["cpu_millis"]?.jsonPrimitive?.longOrNull
                            ?: 0,
                        memoryBytes = capacity?.let { c -> gateway.string(c, "memory_bytes") }?.toLongOrNull()
                            ?: json["memory_bytes"]?.jsonPrimitive?.longOrNull
                            ?: 0,
                        diskBytes = capacity?.let { c -> gateway.string(c, "disk_bytes") }?.toLongOrNull()
                            ?: json["disk_bytes"]?.jsonPrimitive?.longOrNull
                            ?: 0,
                        status = gateway.string(json, "status") ?: "online",
                        lastSeenAt = json["updated_at"]?.jsonPrimitive?.longOrNull ?: 0L,
                        activeLeases = json["usage"]?.jsonObject
                            ?.get("active_worktrees")?.jsonPrimitive?.longOrNull?.toInt() ?: 0,
                    )
                }
                .distinctBy { it.instanceId },
            workspaceContexts = workspaceContexts,
            pipelines = pipelines,
        )
    }
}
