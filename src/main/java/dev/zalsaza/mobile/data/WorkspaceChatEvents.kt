/*
 * Builds a workspace's chat timeline from stored records. Each chat turn adds a user message from
 * its prompt and an agent message from its summary. Chat commands without a kind then add user
 * messages not already shown as a turn prompt.
 */
package dev.zalsaza.mobile.data

import dev.zalsaza.mobile.model.ChatEvent
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.jsonObject

internal suspend fun HttpZalsaZaGateway.listChat(workspaceId: String): Result<List<ChatEvent>> {
    return runCatching {
        val records = chatRecords(workspaceId)
        val turns = records.filter { record ->
            record.entityType == "chat" && record.payload.jsonObject.string("workspace_id") == workspaceId
        }
        // These prompts are gathered before the command pass, so a command that echoes a turn's
        // prompt is not shown twice.
        val turnPrompts = turns.mapNotNull { it.payload.jsonObject.string("prompt") }.toSet()
        val events = mutableListOf<ChatEvent>()
        turns.forEach { record ->
            val payload = record.payload.jsonObject
            // Missing or blank text adds no event; the :user and :assistant suffixes keep a turn's
            // two events distinct under distinctBy.
            payload.string("prompt")?.takeIf { it.isNotBlank() }?.let { prompt ->
                events += ChatEvent(
                    id = "${record.entityId}:user",
                    workspaceId = workspaceId,
                    author = "Você",
                    message = prompt,
                    createdAt = payload.string("created_at").orEmpty(),
                )
            }
            payload.string("summary")?.takeIf { it.isNotBlank() }?.let { summary ->
                events += ChatEvent(
                    id = "${record.entityId}:assistant",
                    workspaceId = workspaceId,
                    author = "ZalsaZa agent",
                    message = summary,
                    createdAt = payload.string("updated_at").orEmpty(),
                )
            }
        }
        records.filter { record ->
            record.entityType == "chat_command" &&
                record.payload.jsonObject.string("workspace_id") == workspaceId &&
                record.payload.jsonObject.string("kind") == null
        }.forEach { record ->
            val payload = record.payload.jsonObject
            // A command with neither prompt nor message is skipped; prompt wins when both are
            // present.
            val message = payload.string("prompt") ?: payload.string("message") ?: return@forEach
            if (message in turnPrompts) return@forEach
            events += ChatEvent(
                id = record.entityId,
                workspaceId = workspaceId,
                author = "Você",
                message = message,
                createdAt = payload.string("created_at").orEmpty(),
            )
        }
        // distinctBy keeps the first event for each id, then takeLast keeps the last 200 by list
        // position, so 250 events leave items 51 to 250.
        events
            .distinctBy { it.id }
            .takeLast(200)
    }.onFailure { if (it is CancellationException) throw it }
}
