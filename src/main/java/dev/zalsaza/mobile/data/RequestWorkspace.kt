/*
 * Asks the server to create a workspace for an issue by building one JSON payload and sending it
 * along a route chosen from the profile target. DESKTOP and TAILCAT post it directly and take a
 * workspace id from the reply. Any other target queues the payload through push as a chat_command
 * sync operation and yields null. Errors come back as a Result failure, while cancellation is
 * rethrown.
 */
package dev.zalsaza.mobile.data

import dev.zalsaza.mobile.R
import dev.zalsaza.mobile.model.ConnectionTarget
import dev.zalsaza.mobile.model.IssueSummary
import dev.zalsaza.mobile.model.WorkspaceCreateOptions
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Solicita a criação de um workspace para a issue. Desktop e Tailcat
 * respondem com o id do workspace; nas demais conexões o pedido é
 * enfileirado como chat_command via sync e o resultado é null.
 */
internal suspend fun HttpZalsaZaGateway.requestWorkspace(
    summary: IssueSummary,
    options: WorkspaceCreateOptions,
): Result<String?> = withContext(Dispatchers.IO) {
    try {
        // A blank issue id fails before any payload is built or any request is sent.
        if (summary.id.isBlank()) throw IllegalArgumentException(t(R.string.gw_issue_id))
        // Optional fields are added only when non-null, so absent options become missing keys
        // rather than JSON nulls.
        val payload = buildJsonObject {
            put("kind", JsonPrimitive("workspace_request"))
            put("issue_id", JsonPrimitive(summary.id))
            put("executor", JsonPrimitive(options.executor))
            options.modelId?.let { put("model_id", JsonPrimitive(it)) }
            options.reasoningId?.let { put("reasoning_id", JsonPrimitive(it)) }
            options.agentId?.let { put("agent_id", JsonPrimitive(it)) }
            options.permissionPolicy?.let { put("permission_policy", JsonPrimitive(it)) }
            // Prompt text is trimmed and dropped if nothing remains, so a prompt of only spaces is
            // omitted. pre_prompt and post_prompt follow the same rule.
            options.prompt?.trim()?.takeIf(String::isNotEmpty)?.let { put("prompt", JsonPrimitive(it)) }
            options.pipelineId?.let { put("pipeline_id", JsonPrimitive(it)) }
            // An empty stage list leaves the key out instead of sending an empty array.
            if (options.pipelineStageIds.isNotEmpty()) {
                put("pipeline_stage_ids", JsonArray(options.pipelineStageIds.map { JsonPrimitive(it) }))
            }
            options.prePrompt?.trim()?.takeIf(String::isNotEmpty)?.let { put("pre_prompt", JsonPrimitive(it)) }
            options.postPrompt?.trim()?.takeIf(String::isNotEmpty)?.let { put("post_prompt", JsonPrimitive(it)) }
        }
        // The DESKTOP and TAILCAT branches differ only in their endpoint path. Both return
        // whatever extractWorkspaceId gives for the response text.
        val workspaceId = if (profile.target == ConnectionTarget.DESKTOP) {
            val request = requestBuilder("/api/mobile/workspace")
                .post(payload.toString().toRequestBody(HttpZalsaZaGateway.JSON_MEDIA_TYPE))
                .build()
            httpClient.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // The error message carries the status code and up to 300 characters of the
                    // response body.
                    throw IllegalStateException(t(R.string.gw_workspace_create, response.code, text.take(300)))
                }
                extractWorkspaceId(text)
            }
        } else if (profile.target == ConnectionTarget.TAILCAT) {
            val request = requestBuilder("/api/tailcat/workspace")
                .post(payload.toString().toRequestBody(HttpZalsaZaGateway.JSON_MEDIA_TYPE))
                .build()
            httpClient.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw IllegalStateException(t(R.string.gw_workspace_create, response.code, text.take(300)))
                }
                extractWorkspaceId(text)
            }
        } else {
            // The same payload, still marked kind workspace_request, is sent as the data of a
            // single upsert operation.
            push(
                listOf(
                    HttpZalsaZaGateway.SyncOperation(
                        entity = "chat_command",
                        entityId = "workspace-request-${summary.id}-${UUID.randomUUID()}",
                        op = "upsert",
                        data = payload,
                    ),
                ),
            )
            // No id is known on this path, so the caller gets success(null) once push returns
            // without throwing.
            null
        }
        Result.success(workspaceId)
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not turned into a failed Result by the
        // Throwable catch below.
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }
}
