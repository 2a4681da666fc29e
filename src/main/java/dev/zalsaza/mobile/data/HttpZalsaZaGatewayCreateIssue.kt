/*
 * Validates issue options, builds a JSON body and POSTs it to an endpoint that depends on the
 * connection target. It then maps the "data" object of the reply into a CreatedIssue. Every
 * failure except cancellation becomes a failed Result.
 */
package dev.zalsaza.mobile.data

import dev.zalsaza.mobile.R
import dev.zalsaza.mobile.model.ConnectionTarget
import dev.zalsaza.mobile.model.CreatedIssue
import dev.zalsaza.mobile.model.IssueCreateOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.CancellationException

suspend fun HttpZalsaZaGateway.createIssue(options: IssueCreateOptions): Result<CreatedIssue> = withContext(Dispatchers.IO) {
    runCatching {
        val title = options.title.trim()
        // The title is checked after trimming, so "  ab  " passes as "ab" and an all-space title
        // fails here. These require checks run before the CLOUD check, so a bad title is reported
        // even on a CLOUD profile.
        require(title.isNotEmpty()) { t(R.string.gw_title_required) }
        require(title.length <= 500) { t(R.string.gw_title_long) }
        check(profile.target != ConnectionTarget.CLOUD) {
            t(R.string.gw_create_direct)
        }
        // Only TAILCAT has its own path, and every other direct target posts to the mobile
        // endpoint.
        val endpoint = if (profile.target == ConnectionTarget.TAILCAT) "/api/tailcat/issues" else "/api/mobile/issues"
        val payload = buildJsonObject {
            put("project_id", JsonPrimitive(options.projectId))
            put("title", JsonPrimitive(title))
            // Optional fields are left out of the JSON entirely when they are null or blank after
            // trimming. They are never sent as empty strings.
            options.description?.trim()?.takeIf(String::isNotEmpty)?.let {
                put("description", JsonPrimitive(it))
            }
            options.statusId?.takeIf { it.isNotBlank() }?.let { put("status_id", JsonPrimitive(it)) }
            options.priority?.takeIf { it.isNotBlank() }?.let { put("priority", JsonPrimitive(it)) }
            if (options.tagIds.isNotEmpty()) {
                put("tag_ids", JsonArray(options.tagIds.map(::JsonPrimitive)))
            }
            // The pipeline object is added only when pipelineId is set. In that case enabled_ids
            // is always present, even as an empty array, and stage ids without a pipelineId are
            // ignored.
            options.pipelineId?.let { pipelineId ->
                put("pipeline", buildJsonObject {
                    put("pipeline_ids", JsonArray(listOf(JsonPrimitive(pipelineId))))
                    put("enabled_ids", JsonArray(options.pipelineStageIds.map(::JsonPrimitive)))
                    options.pipelineCustomText?.trim()?.takeIf(String::isNotEmpty)?.let {
                        put("custom_text", JsonPrimitive(it))
                    }
                })
            }
        }
        val request = requestBuilder(endpoint)
            .post(payload.toString().toRequestBody(HttpZalsaZaGateway.JSON_MEDIA_TYPE))
            .build()
        // use closes the response on every path, including when error throws for a non-success
        // status.
        httpClient.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // The message includes at most the first 300 characters of the response body.
                error(t(R.string.gw_workspace_create, response.code, body.take(300)))
            }
            val root = json.parseToJsonElement(body).jsonObject
            val data = root["data"]?.jsonObject ?: error(t(R.string.gw_bad_response))
            CreatedIssue(
                id = data.string("id") ?: error(t(R.string.gw_bad_response)),
                simpleId = data.string("simple_id").orEmpty(),
                projectId = data.string("project_id") ?: options.projectId,
                statusId = data.string("status_id").orEmpty(),
            )
        }
    }.onFailure {
        // Cancellation is propagated instead of being wrapped in the result.
        if (it is CancellationException) throw it
    }
}
