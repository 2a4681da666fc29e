/*
 * Trims and checks a chat message, builds one JSON payload from it and the send options, then
 * delivers that payload according to the gateway profile's connection target. Desktop and Tailcat
 * targets get an HTTP POST. If that POST fails, the gateway's cloud fallback is tried before the
 * original error is rethrown. Every other target pushes the payload as a single upsert sync
 * operation. On success the caller gets a locally built ChatEvent, never a server response.
 */
package dev.zalsaza.mobile.data

import dev.zalsaza.mobile.R
import dev.zalsaza.mobile.model.ChatAttachment
import dev.zalsaza.mobile.model.ChatEvent
import dev.zalsaza.mobile.model.ChatSendOptions
import dev.zalsaza.mobile.model.ConnectionTarget
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.RequestBody.Companion.toRequestBody

// Sends a chat message directly to the desktop/Tailcat host, or queues it as a sync operation otherwise.
internal class ChatSendBlock(
    private val gateway: HttpZalsaZaGateway,
    private val message: String,
    private val workspaceId: String,
    private val options: ChatSendOptions,
) {
    /**
     * runCatching would also swallow coroutine cancellation, so it is rethrown here so it keeps
     * propagating instead of becoming a failed Result.
     */
    suspend fun run(): Result<ChatEvent> = runCatching { send() }.onFailure {
        if (it is CancellationException) throw it
    }

    private suspend fun send(): ChatEvent {
        val trimmed = message.trim()
        // Checks run on the trimmed text, so whitespace-only input is rejected. require throws
        // IllegalArgumentException, which run returns as a failure carrying the localized message.
        require(trimmed.isNotEmpty()) { gateway.t(R.string.gw_empty_message) }
        require(trimmed.length <= 100_000) { gateway.t(R.string.gw_message_long) }
        val event = ChatEvent(
            id = "mobile-${System.currentTimeMillis()}",
            workspaceId = workspaceId,
            author = "Você",
            message = trimmed,
            createdAt = System.currentTimeMillis().toString(),
        )
        // Null optional fields are left out of the JSON entirely rather than sent as null, while
        // attachments is always present and an empty list encodes as [].
        val payload = buildJsonObject {
            put("workspace_id", workspaceId)
            put("prompt", trimmed)
            put("author", "Você")
            put("executor", options.executor)
            options.modelId?.let { put("model_id", it) }
            options.reasoningId?.let { put("reasoning_id", it) }
            options.agentId?.let { put("agent_id", it) }
            options.permissionPolicy?.let { put("permission_policy", it) }
            put(
                "attachments",
                gateway.json.encodeToJsonElement(
                    ListSerializer(ChatAttachment.serializer()),
                    options.attachments,
                ),
            )
        }
        if (gateway.profile.target == ConnectionTarget.DESKTOP || gateway.profile.target == ConnectionTarget.TAILCAT) {
            val path = if (gateway.profile.target == ConnectionTarget.TAILCAT) {
                "/api/tailcat/chat"
            } else {
                "/api/mobile/chat"
            }
            // Holds whatever the POST threw, including I/O errors and the non-2xx error raised
            // below. It is null only when the host answered successfully.
            val desktopError = try {
                gateway.requestBuilder(path)
                    .post(payload.toString().toRequestBody(HttpZalsaZaGateway.JSON_MEDIA_TYPE))
                    .build()
                    .let { request ->
                        gateway.httpClient.newCall(request).execute().use { response ->
                            if (!response.isSuccessful) {
                                // error() throws IllegalStateException; use still closes the
                                // response before the catch block sees it.
                                error(gateway.t(R.string.gw_desktop_chat, response.code))
                            }
                        }
                    }
                null
            } catch (e: Exception) {
                e
            }
            if (desktopError == null) return event
            // A cancelled call must not fall through to the cloud fallback.
            if (desktopError is CancellationException) throw desktopError
            // A failed fallback surfaces its own error; a successful one still reports the local event.
            gateway.cloudFallback()
                ?.sendChatMessage(workspaceId, trimmed, options)
                ?.getOrThrow()
                ?.let { return event }
            // Reached when cloudFallback() yields null, so the caller sees the original host
            // error.
            throw desktopError
        }

        // The sync entity id reuses the event id, so the queued command and the returned event
        // share one identifier. A failing push propagates to run as a failure.
        gateway.push(
            listOf(
                HttpZalsaZaGateway.SyncOperation(
                    entity = "chat_command",
                    entityId = event.id,
                    op = "upsert",
                    data = payload,
                ),
            ),
        )
        return event
    }
}
