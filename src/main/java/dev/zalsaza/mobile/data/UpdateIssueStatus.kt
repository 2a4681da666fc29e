/*
 * Sets an issue's status id by a route chosen from the profile's target. Desktop and Tailcat send
 * a PATCH with a JSON body holding the new status id to their issue endpoints. Other targets find
 * the issue's latest sync record and push it back as an upsert. A failing HTTP status or a missing
 * record raises an error that, like any non-cancellation throwable, becomes a failed Result, while
 * cancellation is rethrown.
 */
package dev.zalsaza.mobile.data

import dev.zalsaza.mobile.R
import dev.zalsaza.mobile.data.HttpZalsaZaGateway.SyncOperation
import dev.zalsaza.mobile.model.ConnectionTarget

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun HttpZalsaZaGateway.updateIssueStatus(statusId: String, issueId: String): Result<Unit> = try {
    val body = JsonObject(mapOf("status_id" to JsonPrimitive(statusId))).toString().toRequestBody(HttpZalsaZaGateway.JSON_MEDIA_TYPE)
    if (profile.target == ConnectionTarget.DESKTOP) {
    httpClient.newCall(requestBuilder("/api/issues/$issueId").patch(body).build()).execute().use { response ->
    if (!response.isSuccessful) error(t(R.string.gw_issue_update, response.code))
    }
    } else if (profile.target == ConnectionTarget.TAILCAT) {
    httpClient.newCall(requestBuilder("/api/tailcat/issues/$issueId").patch(body).build())
    .execute()
    .use { response ->
    if (!response.isSuccessful) error(t(R.string.gw_tailcat_issue, response.code))
    }
    } else {
    // Other targets update the issue through a sync upsert of its latest record
    val current = latestRecords().firstOrNull { it.entityType == "issue" && it.entityId == issueId }
    ?: error(t(R.string.gw_issue_missing))
    // Adding the pair to the payload map replaces any existing status_id and keeps every other
    // field unchanged.
    push(listOf(SyncOperation("issue", issueId, "upsert", JsonObject(current.payload.jsonObject + ("status_id" to JsonPrimitive(statusId))))))
    }
    Result.success(Unit)
} catch (e: CancellationException) {
    throw e
} catch (e: Throwable) {
    Result.failure(e)
}
