/*
 * Builds one POST request for a workspace's chat settings and turns its outcome into a Result. The
 * endpoint prefix comes from profile.target. The request is built with requestBuilder and run
 * synchronously on httpClient inside the IO dispatcher. Any thrown error becomes a failure.
 */
package dev.zalsaza.mobile.data

import android.net.Uri

import dev.zalsaza.mobile.R
import dev.zalsaza.mobile.model.ConnectionTarget

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

import okhttp3.RequestBody.Companion.toRequestBody

// Salva a config de chat do workspace via POST em `/chat-config` (Local ou
// Tailcat; no alvo Cloud devolve Result.failure). O body leva só os eixos
// não vazios: executor, model_id, reasoning_id, agent_id,
// permission_policy e preset. Cancelamento é repassado, não vira falha.
suspend fun HttpZalsaZaGateway.saveChatConfig(
    workspaceId: String,
    executor: String?,
    modelId: String?,
    reasoningId: String?,
    agentId: String?,
    permissionPolicy: String?,
    preset: String?,
): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        // check throws IllegalStateException, which the Throwable catch below returns as a
        // failure, so a Cloud profile never reaches the network.
        check(profile.target != ConnectionTarget.CLOUD) { t(R.string.gw_save_direct) }
        // The workspace id is URI-encoded so that slashes or spaces in it stay inside one path
        // segment.
        val path =
            if (profile.target == ConnectionTarget.TAILCAT) {
                "/api/tailcat/workspaces/${Uri.encode(workspaceId)}/chat-config"
            } else {
                "/api/mobile/workspaces/${Uri.encode(workspaceId)}/chat-config"
            }
        // Null and blank values are both left out, for example modelId "m1" with agentId " " gives
        // {"model_id":"m1"}. If every value is blank, the body sent is {}.
        val payload: JsonObject = buildJsonObject {
            executor?.takeIf { it.isNotBlank() }?.let { put("executor", JsonPrimitive(it)) }
            modelId?.takeIf { it.isNotBlank() }?.let { put("model_id", JsonPrimitive(it)) }
            reasoningId?.takeIf { it.isNotBlank() }?.let { put("reasoning_id", JsonPrimitive(it)) }
            agentId?.takeIf { it.isNotBlank() }?.let { put("agent_id", JsonPrimitive(it)) }
            permissionPolicy?.takeIf { it.isNotBlank() }?.let {
                put("permission_policy", JsonPrimitive(it))
            }
            preset?.takeIf { it.isNotBlank() }?.let { put("preset", JsonPrimitive(it)) }
        }
        val request =
            requestBuilder(path)
                .post(payload.toString().toRequestBody(HttpZalsaZaGateway.JSON_MEDIA_TYPE))
                .build()
        // use closes the response even when error throws inside the block.
        httpClient.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // Only the first 200 characters of the reply body go into the message, which keeps
                // a large error page out of the failure.
                error(t(R.string.gw_chat_config_http, response.code, body.take(200)))
            }
        }
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }
}
