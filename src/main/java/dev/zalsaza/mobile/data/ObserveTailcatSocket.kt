/*
 * Opens a WebSocket to the tailcat events endpoint and maps each JSON text frame to a GatewayEvent
 * on the producer's channel; unknown types, workspace-less chat turns and unparsable frames become
 * a generic tailcat SyncReceived. It suspends until the channel closes, then cancels the socket.
 */
package dev.zalsaza.mobile.data

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

// Socket failures and a close from the server end the flow; ending the flow cancels the socket.
internal suspend fun HttpZalsaZaGateway.observeTailcatSocket(scope: ProducerScope<GatewayEvent>) {
    val request = requestBuilder("/api/tailcat/events/ws").build()
    // Callbacks run on OkHttp threads, so events go out through trySend, which never suspends; an
    // event the channel refuses is dropped, not retried.
    val socket = streamClient.newWebSocket(request, object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            try {
                val obj = json.parseToJsonElement(text).jsonObject
                when (obj.string("type")) {
                    "issue_updated" -> {
                        val issueId = obj.string("issue_id").orEmpty()
                        val statusId = obj.string("status_id").orEmpty()
                        // A missing or non-numeric revision becomes 0.
                        val rev = obj["revision"]?.jsonPrimitive?.longOrNull ?: 0L
                        scope.trySend(GatewayEvent.IssueDelta(issueId, statusId, rev))
                    }
                    "workspace_created" -> {
                        val wsId = obj.string("workspace_id").orEmpty()
                        val issueId = obj.string("issue_id").orEmpty()
                        val rev = obj["revision"]?.jsonPrimitive?.longOrNull ?: 0L
                        scope.trySend(GatewayEvent.WorkspaceCreated(wsId, issueId, rev))
                    }
                    "chat_turn" -> {
                        val wsId = obj.string("workspace_id").orEmpty()
                        val sessionId = obj.string("session_id").orEmpty()
                        // Without a workspace id the turn falls back to the generic tailcat
                        // signal.
                        if (wsId.isNotBlank()) scope.trySend(GatewayEvent.ChatTurn(wsId, sessionId))
                        else scope.trySend(GatewayEvent.SyncReceived("context", "tailcat", 0L))
                    }
                    else -> scope.trySend(GatewayEvent.SyncReceived("context", "tailcat", 0L))
                }
            } catch (e: Exception) {
                // Any mapping error emits the generic signal instead of ending the flow.
                scope.trySend(GatewayEvent.SyncReceived("context", "tailcat", 0L))
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // A normal close completes the flow; awaitClose below then releases the socket.
            scope.close()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            scope.close(t)
        }
    })
    // Must stay last: it suspends until the callbacks close the channel or the collector cancels,
    // and only then cancels the socket.
    scope.awaitClose { socket.cancel() }
}
